package app.lanlania.ui

import androidx.compose.foundation.lazy.LazyListScope

import app.lanlania.data.Playlist
import app.lanlania.data.Track

// One TrackRow per track: tapping plays it, the menu opens the song actions sheet.
internal fun LazyListScope.trackListItems(
    items: List<Track>,
    key: (Int, Track) -> Any,
    useTrackNumbers: Boolean,
    currentId: String,
    vm: MainViewModel,
    sheets: SheetActions,
    playlist: Playlist,
) {
    // Key and content type index the same list, so count must stay items.size.
    items(
        count = items.size,
        key = TrackListItemKey(key, items),
        contentType = TrackListContentType(items),
    ) { index ->
        val track = items[index]
        // The tagged track number when asked for and set, otherwise the row position.
        val rowNum = if (useTrackNumbers) (track.track.takeIf { it > 0 } ?: (index + 1)) else index + 1
        // Matched by id, so every entry of a track that appears more than once is marked current.
        val isCurrent = track.id == currentId
        TrackRow(
            track,
            rowNum,
            isCurrent,
            { vm.playTrack(index) },
            {
                // The row index travels with the track, so actions can tell apart repeated entries
                // of one track.
                sheets.songActions(
                    SongTarget(track, playlist, index)
                )
            },
        )
    }
}
