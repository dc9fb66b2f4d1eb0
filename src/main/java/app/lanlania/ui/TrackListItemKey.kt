package app.lanlania.ui

import app.lanlania.data.Track

// Lazy-list key for a track row: hands the row's index and track to the caller's key function.
class TrackListItemKey(
    private val key: (Int, Track) -> Any,
    private val items: List<Track>,
) : (Int) -> Any {
    /**
     * Throws for an index outside items, so the list must match the count given to the lazy list.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
