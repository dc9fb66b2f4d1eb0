package app.lanlania.ui

import app.lanlania.data.Track

/** Content type of the artist's track grid: every item has the same (null) type. */
class ArtistPageItemContentType(
    private val items: List<Track>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? {
        // This lookup keeps the bounds check, so an index past items throws.
        items[idx]
        return null
    }
}
