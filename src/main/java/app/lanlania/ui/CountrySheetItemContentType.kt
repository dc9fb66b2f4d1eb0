package app.lanlania.ui

/** Every country row has the same (null) content type. */
class CountrySheetItemContentType(
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? {
        // This lookup keeps the bounds check, so an index past items throws.
        items[idx]
        return null
    }
}
