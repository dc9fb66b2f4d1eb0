/*
 * Returns null as the content type for every valid album index.
 */
package app.lanlania.ui

import app.lanlania.data.Album

internal class AlbumItemContentType(val items: List<Album>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
