package app.lanlania.ui

/** Row key: applies the key function to the index and the item at that index. */
internal class SearchItemKeyAlt<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Throws for an index outside items, so indices must match the list.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
