/*
 * Returns null as the content type for every valid playlist index.
 */
package app.lanlania.ui

import app.lanlania.data.Playlist

internal class PlaylistItemContentType(val items: List<Playlist>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
