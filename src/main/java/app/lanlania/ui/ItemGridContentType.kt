/*
 * Looks up the item at an index and returns its content type.
 */
package app.lanlania.ui

internal class ItemGridContentType(private val contentType: (Any?) -> Any?, private val items: List<LibraryItem>): (Int) -> Any? { override fun invoke(i: Int) = contentType(items[i]) }
