package app.lanlania.ui

import app.lanlania.data.Playlist

/**
 * Calls key with the index and its playlist; the index must lie within items.
 */
internal class PlaylistItemKey(val key: (Int, Playlist) -> Any, val items: List<Playlist>) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(p1, items[p1])
}
