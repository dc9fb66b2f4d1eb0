/*
 * Maps a radio list index to the key computed from its item.
 */
package app.lanlania.ui

private class RadioKey(private val key: (Any?) -> Any, private val items: List<Any?>): (Int) -> Any { override fun invoke(i: Int) = key(items[i]) }
