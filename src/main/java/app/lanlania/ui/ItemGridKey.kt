/*
 * Maps a grid index to the key computed from its item.
 */
package app.lanlania.ui

internal class ItemGridKey(private val key: (Any?) -> Any?, private val items: List<LibraryItem>): (Int) -> Any? { override fun invoke(i: Int) = key(items[i]) }
