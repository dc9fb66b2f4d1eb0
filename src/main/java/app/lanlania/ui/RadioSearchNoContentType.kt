/*
 * Station function that returns null for every station, whatever its fields.
 */
package app.lanlania.ui

import app.lanlania.data.RadioStation

object RadioSearchNoContentType : (RadioStation) -> Any? {
    override fun invoke(item: RadioStation): Any? = null
}
