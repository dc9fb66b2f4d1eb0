package app.lanlania.ui

/** Content type of a row: none for every item. */
internal class SearchItemPlaceholderAlt<T>(private val items: List<T>) : (Int) -> Any? {
    /**
     * Read only for its bounds check: a bad index throws before null.
     */
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
