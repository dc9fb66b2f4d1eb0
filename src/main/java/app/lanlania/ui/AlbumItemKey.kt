/*
 * Builds each album key by calling key with the index and items[index].
 */
package app.lanlania.ui

import app.lanlania.data.Album

internal class AlbumItemKey(val key: (Int, Album) -> Any, val items: List<Album>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
