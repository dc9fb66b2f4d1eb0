/*
 * Draws one favorite song by index as a result row with a 200-size cover, title, subtitle and
 * duration. The row is highlighted when it is the current track, a tap plays favorites from this
 * index, and a long press opens song actions.
 */
package app.lanlania.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import app.lanlania.data.Track

class FavoritesItemContent(
    private val items: List<Track>,
    private val vm: MainViewModel,
    private val currentId: String,
    private val sheets: SheetActions,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, idx: Int) {
        val track = items[idx]
        // Blank artist or album parts are dropped, so "A" and "" give just "A". The duration is
        // scaled by 1000 in Long arithmetic, so 245 becomes 245000.
        ResultRow(
            coverUrl = vm.coverUrl(track.coverArt, 200),
            title = track.title,
            subtitle = listOf(track.artist, track.album).filter { it.isNotBlank() }
                .joinToString(" · "),
            onClick = { vm.playFavoriteSong(idx) },
            trailing = formatTime(track.duration * 1000L),
            selected = track.id == currentId,
            onLongClick = { sheets.songActions(SongTarget(track)) },
        )
    }
}
