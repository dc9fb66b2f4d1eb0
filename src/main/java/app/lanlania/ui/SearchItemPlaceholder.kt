package app.lanlania.ui

/** Content type of a row: none for every item. */
internal class SearchItemPlaceholder<T>(private val items: List<T>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Read only for its bounds check: a bad index throws before null.
        items[i]
        return null
    }
}
