/*
 * Content-type function that returns null for every item it receives.
 */
package app.lanlania.ui

internal object ItemGridNoContentType: (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
