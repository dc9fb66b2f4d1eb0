/*
 * Adapts a key function over index and country pair into the index-only key callback the list
 * calls.
 */
package app.lanlania.ui

/* ---------------------- Radio country picker sheet ------------------------ */

class CountrySheetItemKey(
    private val key: (Int, Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(idx, items[idx])
}
