package app.lanlania.ui

import app.lanlania.data.Track

/* -------------------------- Favorites section ----------------------------- */

/** Item key of the favorite songs grid. */
class FavoritesItemKey(
    private val key: (Int, Track) -> Any,
    private val items: List<Track>,
) : (Int) -> Any {
    /**
     * The key lambda gets the index and the track. An out-of-range index throws.
     */
    override fun invoke(idx: Int): Any = key(idx, items[idx])
}
