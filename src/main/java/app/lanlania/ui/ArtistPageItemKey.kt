package app.lanlania.ui

import app.lanlania.data.Track

/* ------------------------- Artist detail page ----------------------------- */

/** Item key of the artist's track grid. */
class ArtistPageItemKey(
    private val key: (Int, Track) -> Any,
    private val items: List<Track>,
) : (Int) -> Any {
    /**
     * The key lambda gets both the index and the track at that index. An index outside items
     * throws.
     */
    override fun invoke(idx: Int): Any = key(idx, items[idx])
}
