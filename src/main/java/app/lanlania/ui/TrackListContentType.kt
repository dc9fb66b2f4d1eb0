package app.lanlania.ui

import app.lanlania.data.Track

// Lazy-list content type for a track row: all rows share the default (null) type.
class TrackListContentType(
    private val items: List<Track>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        // Null is the shared default type, so any row's composition can be reused for another.
        return null
    }
}
