/*
 * Index lookup whose key function gets both the index and the paragraph.
 */
package app.lanlania.ui

class ReadPageItemKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
