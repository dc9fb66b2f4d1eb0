/*
 * Draws one artist track by index in a TrackRow, with its 1-based position and a highlight when it
 * is the current track.
 */
package app.lanlania.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import app.lanlania.data.Track

class ArtistPageItemContent(
    private val items: List<Track>,
    private val currentId: String,
    private val vm: MainViewModel,
    private val top: List<Track>,
    private val sheets: SheetActions,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, idx: Int) {
        val track = items[idx]
        // The number shown is idx + 1, so the first row reads 1. Tapping plays top from this row's
        // index, and a long press opens the song actions sheet.
        TrackRow(
            track, idx + 1, track.id == currentId,
            { vm.playSongs(top, idx) },
            { sheets.songActions(SongTarget(track)) },
        )
    }
}
