package app.lanlania.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import app.lanlania.player.QuietHours
import app.lanlania.ui.theme.Kente
import app.lanlania.ui.theme.KenteColors
import app.lanlania.ui.theme.KenteTextButton
import app.lanlania.ui.theme.Radius
import app.lanlania.ui.theme.Space

/** Asks whether to play on this phone while the streamer's quiet hours are on. */
@Composable
private fun QuietHoursDialog(model: MainViewModel, colors: KenteColors, onDismiss: () -> Unit) {
    // With no dismiss button, the dialog closes only through its two actions or onDismissRequest.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = colors.surfaceRaised,
        title = {
            Text(
                "The house has rules",
                color = colors.ink,
                style = Kente.type.subhead
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
                // Every " to " in the described range becomes " until ", so a range read as "A to
                // B" shows as "A until B".
                Text(
                    "The streamer stays quiet from ${QuietHours.describe().replace(" to ", " until ")}. " +
                        "Play on this phone instead?",
                    color = colors.inkMuted,
                    style = Kente.type.body
                )
                // The negative offset moves only where the button is drawn, not its layout slot,
                // so the column still reserves its original position.
                KenteTextButton(
                    text = "Play on the streamer anyway (1 hour)",
                    onClick = model::dismissQuietHours,
                    modifier = Modifier.offset(x = -Space.s4)
                )
            }
        },
        confirmButton = {
            KenteTextButton(
                text = "Play on this phone",
                onClick = model::playOnThisPhone
            )
        },
        dismissButton = null
    )
}

/** Picks where playback goes. Renderers are scanned as soon as the sheet opens. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun OutputSheet(model: MainViewModel, onDismiss: () -> Unit) {
    val colors = Kente.colors
    // Keyed on Unit, the scan runs once each time the sheet enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.scanRenderers() }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = Radius.sheet,
        containerColor = colors.surfaceRaised,
        contentColor = colors.ink,
        dragHandle = { BottomSheetDefaults.DragHandle(color = colors.lineStrong) }
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = Space.s4, vertical = Space.s2),
            verticalArrangement = Arrangement.spacedBy(Space.s2)
        ) {
            KenteSheetRow(
                title = "This phone",
                subtitle = null,
                onClick = { model.player.playOnThisPhone(); onDismiss() }
            )

            model.renderers.forEach { renderer ->
                KenteSheetRow(
                    title = renderer.name,
                    subtitle = when {
                        // Order matters: online wins over configured, and physical is checked only
                        // when neither holds.
                        renderer.online -> "UPnP renderer"
                        renderer.configured -> "UPnP renderer - offline"
                        renderer.physical -> "Hardware volume"
                        else -> "Will mirror. Sign in to change the level"
                    },
                    onClick = { model.player.playOnRenderer(renderer); onDismiss() }
                )
            }

            // This row only closes the sheet; it starts no scan or setup.
            KenteSheetRow(
                title = "Somewhere else",
                subtitle = "Add a UPnP renderer",
                onClick = onDismiss
            )
        }
    }
}
