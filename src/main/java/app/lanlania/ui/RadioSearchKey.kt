/*
 * Turns a per-station key function into an index lookup over items; bad indices throw.
 */
package app.lanlania.ui

import app.lanlania.data.RadioStation

class RadioSearchKey(
    private val key: (RadioStation) -> Any,
    private val items: List<RadioStation>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
