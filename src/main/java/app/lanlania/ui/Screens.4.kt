package app.lanlania.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.lanlania.R
import app.lanlania.ui.theme.Kente
import app.lanlania.ui.theme.KenteIcon
import app.lanlania.ui.theme.Space

@Composable
private fun VolumeRow(volume: Int, label: String, onChange: (Int) -> Unit) {
    val colors = Kente.colors
    // Keyed on volume, so the slider resets to the incoming value whenever it changes. Between
    // changes, dragging updates only this local state.
    val value = remember(volume) { mutableFloatStateOf(volume.toFloat()) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = Space.s4),
    ) {
        Text(
            label,
            style = Kente.type.caption,
            color = colors.inkMuted,
            modifier = Modifier.padding(horizontal = Space.s2, vertical = 0.dp),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            KenteIcon(
                R.drawable.ic_volume_2,
                modifier = Modifier.padding(start = Space.s2),
                tint = colors.inkMuted,
                size = 20.dp,
            )
            // The reported volume truncates rather than rounds, so 99.9 becomes 99. The range
            // keeps it within 0 to 100.
            Slider(
                value = value.floatValue,
                onValueChange = { value.floatValue = it },
                // The new volume is reported only once the drag ends.
                onValueChangeFinished = { onChange(value.floatValue.toInt()) },
                valueRange = 0f..100f,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = Space.s2),
                colors = SliderDefaults.colors(
                    thumbColor = colors.accent,
                    activeTrackColor = colors.inkMuted,
                    inactiveTrackColor = colors.surfaceSunken,
                ),
            )
            // Shows the live drag value, truncated the same way as the reported one, so 42.7 shows
            // as 42.
            Text(
                "${value.floatValue.toInt()}",
                style = Kente.type.caption,
                color = colors.inkMuted,
                modifier = Modifier.padding(end = Space.s2),
            )
        }
    }
}

@Composable
fun SearchResultsList(
    vm: MainViewModel,
) {
    val colors = Kente.colors
    val search = vm.searchResults
    // A null result means no search has finished yet, so a placeholder replaces the list.
    if (search == null) {
        RotatingMessage(
            FunMessages.search,
            Modifier.padding(Space.s4),
        )
        return
    }
    val result = search.result
    val albums = result.albums
    val tracks = result.tracks
    val artists = result.artists
    val playlists = search.playlists
    // The empty message is shown only when these results belong to the current query. Stale empty
    // results fall through to the list, which then renders nothing rather than a misleading
    // message.
    if (albums.isEmpty() && tracks.isEmpty() && artists.isEmpty() && playlists.isEmpty() && search.query == vm.query) {
        Text(
            "No results for \"${vm.query.trim()}\". Try another spelling.",
            modifier = Modifier.padding(Space.s4),
            color = colors.inkMuted,
            style = Kente.type.body,
        )
        return
    }
    val nowPlayingId = vm.nowPlaying?.mediaId
    val sheetActions = LocalSheetActions.current
    // The bottom padding depends on whether something is playing.
    LazyColumn(contentPadding = PaddingValues(bottom = bottomInset(vm.nowPlaying != null) + Space.s4)) {
        searchResultsContent(artists, albums, playlists, tracks, vm, nowPlayingId, sheetActions, this)
    }
}
