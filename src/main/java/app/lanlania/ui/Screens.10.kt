package app.lanlania.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.lanlania.R
import app.lanlania.ui.theme.Kente
import app.lanlania.ui.theme.KenteColors
import app.lanlania.ui.theme.KenteTextButton
import app.lanlania.ui.theme.Space

/** Output picker: this phone plus the renderers found on the network. */
@Composable
internal fun OutputSheetContent(
    model: MainViewModel,
    onDone: () -> Unit,
    colors: KenteColors,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(horizontal = Space.s4)
            .padding(bottom = Space.s4),
        verticalArrangement = Arrangement.spacedBy(Space.s2),
    ) {
        Text("Play on", style = Kente.type.title)
        OutputRow(
            "This phone",
            R.drawable.ic_volume_2,
            selected = model.selectedRenderer == null,
            onClick = remember(model, onDone) { { model.selectRenderer(null); onDone() } },
        )
        // Renderers whose id is in renderersViaVpn go under the VPN heading and all others are
        // listed first. Each group keeps its order from model.renderers.
        val (vpn, casts) = model.renderers.partition { it.id in model.renderersViaVpn }
        casts.forEach { renderer ->
            OutputRow(
                renderer.name, R.drawable.ic_cast,
                selected = model.selectedRenderer?.id == renderer.id,
                onClick = remember(model, renderer, onDone) {
                    { model.selectRenderer(renderer); onDone() }
                },
            )
        }
        if (vpn.isNotEmpty()) {
            Text(
                "At home (via VPN)",
                style = Kente.type.caption, color = colors.inkMuted,
                modifier = Modifier.padding(start = Space.s4, top = Space.s2),
            )
            vpn.forEach { renderer ->
                OutputRow(
                    renderer.name, R.drawable.ic_globe,
                    selected = model.selectedRenderer?.id == renderer.id,
                    onClick = remember(model, renderer, onDone) {
                        { model.selectRenderer(renderer); onDone() }
                    },
                )
            }
        }
        // The slider appears only when a renderer is chosen and the volume is non-negative.
        if (model.selectedRenderer != null && model.volume >= 0) {
            VolumeRow(
                value = model.volume,
                label = "Volume on ${model.selectedRenderer?.name}",
                onChange = remember(model) { { v: Int -> model.setVolume(v) } },
            )
        }
        // Keyed on the selected id, so the sync runs on first composition and again on every
        // change of output, including a switch back to this phone. A running sync is cancelled
        // when the id changes.
        LaunchedEffect(model.selectedRenderer?.id) {
            model.syncVolumeFromRenderer()
        }
        model.rooms?.let {
            RoomsList(it, remember(model) {
                { a, t, c -> model.assignRoomToRenderer(a, t, c) }
            })
        }
        // While a scan runs, the rotating message takes the place of the empty-list text.
        if (model.scanning) {
            RotatingMessage(FunMessages.players, style = Kente.type.caption)
        } else if (model.renderers.isEmpty()) {
            Text(
                "No players found on your network.",
                color = colors.inkMuted, style = Kente.type.caption,
            )
        }
        // Disabled during a scan, so this button never starts a second scan on top of one.
        KenteTextButton(
            "Look again",
            remember(model) { { model.scanRenderers() } },
            enabled = !model.scanning,
        )
    }
}
