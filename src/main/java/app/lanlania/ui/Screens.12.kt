package app.lanlania.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.lanlania.R
import app.lanlania.ui.theme.Kente
import app.lanlania.ui.theme.KenteIcon
import app.lanlania.ui.theme.KenteIconButton
import app.lanlania.ui.theme.Radius
import app.lanlania.ui.theme.Space

@Composable
fun OutputRow(name: String, icon: Int, selected: Boolean, onClick: () -> Unit) {
    val kc = Kente.colors
    Row(
        Modifier
            .fillMaxWidth()
            .clip(Radius.sm)
            .background(if (selected) kc.accentSoft else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = Space.s4, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        KenteIcon(icon, tint = if (selected) kc.accentInk else kc.ink)
        // The weight makes the name take the remaining width, which keeps the check icon at the
        // row's end while long names ellipsize on one line.
        Text(name, style = Kente.type.body, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier
            .weight(1f)
            .padding(horizontal = Space.s4))
        if (selected) KenteIcon(R.drawable.ic_check, contentDescription = "Selected", tint = kc.accentInk)
    }
}

@Composable
fun ErrorNote(message: String?, modifier: Modifier = Modifier, onClose: (() -> Unit)? = null) {
    // A null message renders nothing, so callers can pass an optional error straight in.
    if (message == null) return
    val kc = Kente.colors
    Row(
        modifier
            .fillMaxWidth()
            .clip(Radius.sm)
            .background(kc.surfaceSunken)
            .padding(
                start = Space.s4,
                top = Space.s4,
                end = if (onClose != null) Space.s1 else Space.s4,
                bottom = Space.s4,
            ),
        verticalAlignment = Alignment.Top,
    ) {
        KenteIcon(R.drawable.ic_alert_circle, size = 20.dp)
        Spacer(Modifier.width(Space.s2))
        Text(message, style = Kente.type.callout, maxLines = 3, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f), textAlign = TextAlign.Start)
        if (onClose != null) {
            KenteIconButton(R.drawable.ic_x, contentDescription = "Close this message", onClick = onClose, size = 20.dp, modifier = Modifier.offset(y = -12.dp))
        }
    }
}

fun formatTime(ms: Long): String {
    // Division truncates toward zero, so partial seconds are dropped and negative input shows as
    // 0:00. For example, 3,725,000 ms gives 1:02:05, and 65,000 ms gives 1:05.
    val total = (ms / 1000).coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    // The hours field appears only from one hour up and is never padded or capped. Below an hour,
    // the minutes are unpadded and the seconds are always two digits.
    return if (h >= 1) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
