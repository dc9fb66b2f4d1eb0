/*
 * Turns an index into a key from both the index and its item.
 */
package app.lanlania.ui

private class FolderListKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>): (Int) -> Any { override fun invoke(i: Int) = key(i, items[i]) }
