/*
 * Shared Compose building blocks for the app's theme: three buttons, an outlined chip, a text
 * field, a search field, a cover-art surface and the app mark. Each reads its colours from
 * Kente.colors and its spacing, shapes and text styles from Space, Radius and Kente.type, so they
 * follow whatever those return. The buttons and the chip draw their glyphs through KenteIcon and
 * follow one modifier pattern: a minimum height, alpha dimming, a clip to the shape, a clickable
 * with the Button role, then inner padding. Both input fields keep focus in local state to switch
 * their outline, and only KenteTextField also keeps its own TextFieldValue. Cover and KenteMark
 * only draw and take no input.
 */
package app.lanlania.ui.theme

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import app.lanlania.R
import app.lanlania.data.CoverCache
import app.lanlania.data.NetworkWatcher

/** Drawable glyph in [tint] at [size]. [contentDescription] null = decorative. */
@Composable
fun KenteIcon(
    id: Int,
    modifier: Modifier = Modifier,
    tint: Color = Kente.colors.ink,
    size: Dp = 24.dp,
    contentDescription: String? = null,
) {
    // The size is appended after the caller's modifier, so a size the caller already set comes
    // earlier in the chain and bounds this one.
    Icon(
        painter = painterResource(id),
        contentDescription = contentDescription,
        tint = tint,
        modifier = modifier.size(size),
    )
}

/** Primary action: pill at least 48dp tall on the accent colour, with an optional leading glyph. */
@Composable
fun KenteButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: Int? = null,
) {
    val k = Kente.colors
    // The remembered interaction source is shared with clickable below so that
    // collectIsPressedAsState can observe presses. With indication null, the only press feedback
    // is the alpha dip to 0.85.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Modifier order matters here. The clip comes before the background so the accent fill takes
    // the pill shape, and the padding comes last so the 24dp side insets sit inside the clickable
    // area. The alpha checks disabled first, so a disabled button that is pressed still shows 0.4.
    Row(
        modifier = modifier
            .heightIn(min = 48.dp)
            .alpha(if (!enabled) 0.4f else if (pressed) 0.85f else 1f)
            .clip(Radius.pill)
            .background(k.accent)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 24.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The leading glyph has no description because the label that follows names the button. It
        // adds 20dp plus Space.s2 before the text.
        if (icon != null) {
            KenteIcon(id = icon, tint = k.onAccent, size = 20.dp)
            Spacer(Modifier.width(Space.s2))
        }
        Text(text = text, style = Kente.type.label, color = k.onAccent)
    }
}

/** Secondary action: accent-ink label in a pill-shaped hit area, no fill. */
@Composable
fun KenteTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val k = Kente.colors
    // No background is drawn, so the pill clip only shapes the clickable's press indication. The
    // minimum height is 44dp rather than the filled button's 48dp.
    Box(
        modifier = modifier
            .heightIn(min = 44.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(Radius.pill)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = Space.s4),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, style = Kente.type.label, color = k.accentInk)
    }
}

/** Glyph button in a 44dp circular hit target; [tint] defaults to ink. */
@Composable
fun KenteIconButton(
    icon: Int,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = Kente.colors.ink,
    iconSize: Dp = 24.dp,
    enabled: Boolean = true,
) {
    // The 44dp box does not depend on iconSize, so a 20dp glyph is centred with 12dp on each side.
    // The description is passed to the icon, which makes it the button's accessible label.
    Box(
        modifier = modifier
            .size(44.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        KenteIcon(id = icon, tint = tint, size = iconSize, contentDescription = description)
    }
}

/** Outlined, clickable pill with a leading [icon] and a one-line [label]. */
@Composable
fun OutputChip(label: String, icon: Int, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val k = Kente.colors
    // The border is given the same pill shape as the clip so the outline follows the rounded ends.
    Row(
        modifier = modifier
            .heightIn(min = 44.dp)
            .clip(Radius.pill)
            .border(1.dp, k.lineStrong, Radius.pill)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = Space.s4),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        KenteIcon(id = icon, size = 20.dp)
        Spacer(Modifier.width(Space.s2))
        // Long labels are cut to one line with an ellipsis instead of making the chip taller.
        Text(text = label, style = Kente.type.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Outlined text field with a caption [label] above it. It keeps its own TextFieldValue so the
 *  caret and selection survive recomposition; when [value] changes from outside, the caret is
 *  placed at the end. */
@Composable
fun KenteTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    password: Boolean = false,
) {
    val k = Kente.colors
    // TextFieldValue carries the selection, so placing the caret by tapping works.
    var focused by remember { mutableStateOf(false) }
    // The remembered state is seeded from value only on the first composition. Later changes from
    // outside are handled by current on the next line.
    var tfv by remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
    // If the held text still matches value, the caret and selection are kept. For example, with
    // tfv as "abc" and the caret at 1, value "abc" keeps the caret at 1, while value "abcd" gives
    // a fresh value with the caret at 4.
    val current = if (tfv.text == value) tfv else TextFieldValue(value, TextRange(value.length))
    // Caption above the field; the border thickens and takes the accent colour while focused.
    Column(modifier) {
        Text(text = label, style = Kente.type.caption, color = k.inkMuted)
        Spacer(Modifier.size(Space.s1))
        // tfv is stored before the text is reported up. When the caller passes the same text back,
        // current keeps this selection; when the caller changes or rejects the edit, the texts
        // differ and the caret moves to the end.
        BasicTextField(
            value = current,
            onValueChange = {
                tfv = it
                onValueChange(it.text)
            },
            singleLine = true,
            textStyle = Kente.type.body.copy(color = k.ink),
            cursorBrush = SolidColor(k.accent),
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { focused = it.isFocused }
                .border(
                    width = if (focused) 2.dp else 1.dp,
                    color = if (focused) k.accent else k.lineStrong,
                    shape = Radius.sm,
                )
                .padding(horizontal = Space.s4, vertical = 12.dp),
        )
    }
}

/** Search input: muted magnifying glass leading, an inline clear button when there is text, and
 *  an accent outline on focus. The IME search action clears focus and closes the keyboard. */
@Composable
fun KenteSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    val k = Kente.colors
    // The focus manager is captured during composition so the IME search action below can clear
    // focus from inside its callback.
    val focusManager = LocalFocusManager.current
    var focused by remember { mutableStateOf(false) }
    // Unfocused, the border is 0dp and transparent; focused, it is 2dp in the accent colour. Only
    // start padding is set here, and the end gap comes from the clear button or the trailing
    // spacer.
    Row(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clip(Radius.sm)
            .background(k.surfaceSunken)
            .border(if (focused) 2.dp else 0.dp, if (focused) k.accent else Color.Transparent, Radius.sm)
            .padding(start = Space.s4),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        KenteIcon(id = R.drawable.ic_search, tint = k.inkMuted, size = 20.dp)
        Box(
            Modifier
                .weight(1f)
                .padding(horizontal = Space.s2),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Box stacks its children, so the placeholder sits under the text field. It disappears
            // as soon as value has any character.
            if (value.isEmpty()) {
                Text(text = placeholder, style = Kente.type.body, color = k.inkMuted)
            }
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = true,
                textStyle = Kente.type.body.copy(color = k.ink),
                cursorBrush = SolidColor(k.accent),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusChanged { focused = it.isFocused },
            )
        }
        if (value.isNotEmpty()) {
            // Clearing goes through onValueChange, so the caller's state decides the result. The
            // button and the placeholder switch only once the caller passes the empty value back.
            KenteIconButton(icon = R.drawable.ic_x, description = "Clear search", onClick = { onValueChange("") }, iconSize = 20.dp)
        } else {
            // This keeps the text clear of the rounded end when no clear button is shown.
            Spacer(Modifier.width(Space.s4))
        }
    }
}

/** Cover-art surface: a music-note glyph on the sunken background with the cover image over it,
 *  so a missing or failed cover still shows the glyph. `key(NetworkWatcher.generation)`
 *  recreates the image request whenever the watcher's generation changes. */
@Composable
fun Cover(url: String?, modifier: Modifier = Modifier, shape: Shape = Radius.md) {
    val k = Kente.colors
    // The glyph is drawn first and the image second. Box draws later children on top, so a loaded
    // cover with Crop fills the box and hides the glyph.
    Box(modifier.clip(shape).background(k.surfaceSunken), contentAlignment = Alignment.Center) {
        KenteIcon(id = R.drawable.ic_music, tint = k.inkMuted, size = 24.dp)
        // A null url creates no image request at all, and only the glyph is shown.
        if (url != null) {
            key(NetworkWatcher.generation) {
                AsyncImage(
                    model = CoverCache.request(LocalContext.current, url),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}

/** The app mark: two ink arcs and an accent dot, drawn in a 96-unit box scaled to the canvas's
 *  smaller side and shifted by (-12, -10). */
@Composable
fun KenteMark(size: Dp, modifier: Modifier = Modifier) {
    val k = Kente.colors
    // remember parses the path strings once for this call site rather than on every recomposition
    // or draw.
    val leftArc = remember { PathParser().parsePathString("M26.64 93.36L32.56 75.00A34 34 0 0 1 76.37 27.19").toPath() }
    val rightArc = remember { PathParser().parsePathString("M92.81 43.63A34 34 0 0 1 49.26 89.52").toPath() }

    Canvas(modifier = modifier.size(size)) {
        // The scale maps the 96-unit design box onto the shorter side, so the mark stays square.
        // For example, a 192px by 240px canvas gives a scale of 2.
        val scale = this.size.minDimension / 96f
        // Transforms apply in order, so the translate is in design units and a point (x, y) lands
        // at ((x-12)·s, (y-10)·s). The dot centre (62, 58) becomes (50, 48) at scale 1 and (100,
        // 96) at scale 2.
        withTransform({
            scale(scale, scale, Offset.Zero)
            translate(-12f, -10f)
        }) {
            // The stroke width and the dot radius are also in design units. At scale 2 the strokes
            // are 20px wide and the dot has a 20px radius.
            val stroke = Stroke(width = 10f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            drawPath(leftArc, k.ink, style = stroke)
            drawPath(rightArc, k.ink, style = stroke)
            drawCircle(k.accent, radius = 10f, center = Offset(62f, 58f))
        }
    }
}
