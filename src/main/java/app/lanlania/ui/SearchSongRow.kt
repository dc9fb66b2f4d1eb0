package app.lanlania.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.lanlania.data.Track

/**
 * Song row in the search results: cover, title, "artist · album" subtitle and duration.
 * Tapping plays the song at its index; the more action opens the song actions sheet.
 */
@Composable
internal fun searchSongItem(items: List<Track>, i: Int, vm: MainViewModel, currentId: String?, sheets: SheetActions) {
    val track = items[i]
    val coverUrl = vm.coverUrl(track.coverArt, 200)
    // Blank parts are dropped so no stray separator shows, and a single part stands alone.
    // With both blank the subtitle is empty.
    val subtitle =
        listOf(track.artist, track.album)
            .filter { it.isNotBlank() }
            .joinToString(" \u00b7 ")
    // Multiplied by a Long 1000 before formatting, so 215 becomes 215000.
    val duration = formatTime(track.duration * 1000L)
    val isCurrent = track.id == currentId
    // Rebuilds the click lambda when vm or the index changes, so a reused row never plays
    // a stale index.
    val onClick = remember(vm, i) { { vm.playSearchSong(i) } }
    // Rebuilds when sheets or the track instance changes, so the sheet always targets the
    // track now shown.
    val onMore = remember(sheets, track) { { sheets.songActions(SongTarget(track)) } }
    ResultRow(
        coverUrl,
        track.title,
        subtitle,
        onClick,
        duration,
        isCurrent,
        onMore,
        false,
    )
}
