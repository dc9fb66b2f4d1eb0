/*
 * Builds each playlist key by calling key with the index and items[index]; an out-of-range index
 * throws.
 */
package app.lanlania.ui

import app.lanlania.data.Playlist

internal class PlaylistItemKey(val key: (Int, Playlist) -> Any, val items: List<Playlist>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
