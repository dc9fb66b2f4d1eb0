/*
 * Adapts a span function that also needs the track into the index-only span callback of the
 * favorites grid.
 */
package app.lanlania.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import app.lanlania.data.Track

class FavoritesItemSpan(
    private val span: (LazyGridItemSpanScope, Int, Track) -> GridItemSpan,
    private val items: List<Track>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, idx: Int): GridItemSpan =
        span(scope, idx, items[idx])
}
