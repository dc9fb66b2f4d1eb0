package app.lanlania.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.lanlania.R
import app.lanlania.ui.theme.Cover
import app.lanlania.ui.theme.Kente
import app.lanlania.ui.theme.KenteIconButton
import app.lanlania.ui.theme.Radius
import app.lanlania.ui.theme.Space

@Composable
private fun MiniPlayer(
    model: MainViewModel,
    playing: NowPlaying,
    onOpenNowPlaying: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val p = Kente.colors
    // Modifier order matters here. The system-bar inset and outer padding come first, so the card
    // sits clear of the navigation bar. Clip comes before the click handler, so the ripple stays
    // inside the rounded shape. The inner padding comes last, so taps on it still count as clicks.
    Row(
        modifier = modifier
            .navigationBarsPadding()
            .padding(horizontal = Space.s4, vertical = Space.s2)
            .fillMaxWidth()
            .clip(Radius.lg)
            .background(p.surfaceRaised)
            .border(1.dp, p.line, Radius.lg)
            .clickable(onClick = onOpenNowPlaying)
            .padding(start = Space.s2, end = Space.s1, top = Space.s2, bottom = Space.s2),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Cover(url = playing.artworkUrl, modifier = Modifier.size(48.dp), corner = Radius.sm)
        // weight(1f) gives the text the leftover width, so long titles get an ellipsis instead of
        // pushing the buttons off the row.
        Column(
            Modifier
                .weight(1f)
                .padding(horizontal = Space.s2), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top,
        ) {
            Text(
                playing.title,
                style = Kente.type.label,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                playing.artist,
                style = Kente.type.caption,
                color = p.inkMuted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The icon and label show the action a tap will do. remember(model) passes the same lambda
        // on each recomposition while model stays the same.
        KenteIconButton(
            icon = if (playing.isPlaying) R.drawable.ic_pause_filled else R.drawable.ic_play_filled,
            desc = if (playing.isPlaying) "Pause" else "Play",
            onClick = remember(model) { { model.togglePlay() } },
        )
        // When byOthers is true, Stop takes the place of Next. Only one of the two buttons is ever
        // shown.
        if (playing.byOthers) {
            KenteIconButton(
                icon = R.drawable.ic_stop_filled,
                desc = "Stop",
                onClick = remember(model) { { model.stop() } },
            )
        } else {
            KenteIconButton(
                icon = R.drawable.ic_skip_forward_filled,
                desc = "Next song",
                onClick = remember(model) { { model.next() } },
            )
        }
    }
}
