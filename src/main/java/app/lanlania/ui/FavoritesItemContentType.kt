package app.lanlania.ui

import app.lanlania.data.Track

/** Every favorite song has the same (null) content type. */
class FavoritesItemContentType(
    private val items: List<Track>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? {
        // This lookup keeps the bounds check, so an index past items throws.
        items[idx]
        return null
    }
}
