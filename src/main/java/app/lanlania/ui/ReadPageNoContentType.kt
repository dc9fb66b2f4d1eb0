package app.lanlania.ui

/**
 * Gives every paragraph null; only the range check has any effect.
 */
class ReadPageNoContentType(private val items: List<String>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Still looks the item up, so an out-of-range index fails here as well.
        items[index]
        return null
    }
}
