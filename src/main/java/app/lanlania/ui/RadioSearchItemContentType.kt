/*
 * Turns a per-station content-type function into an index lookup over items; an out-of-range index
 * throws.
 */
package app.lanlania.ui

import app.lanlania.data.RadioStation

class RadioSearchItemContentType(
    private val contentType: (RadioStation) -> Any?,
    private val items: List<RadioStation>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
