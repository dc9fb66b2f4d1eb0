/*
 * Adapts a span function that also needs the track into the index-only span callback the lazy grid
 * calls.
 */
package app.lanlania.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import app.lanlania.data.Track

/** Item span of the artist's track grid. */
class ArtistPageItemSpan(
    private val span: (LazyGridItemSpanScope, Int, Track) -> GridItemSpan,
    private val items: List<Track>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope and index pass through unchanged, and the track is looked up in items.
     */
    override fun invoke(scope: LazyGridItemSpanScope, idx: Int): GridItemSpan =
        span(scope, idx, items[idx])
}
