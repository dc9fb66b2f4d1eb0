package app.lanlania.ui

/** No content type; the item is still read so an out-of-range index throws. */
private class FolderListNoContentType(private val items: List<Any?>): (Int) -> Any? { override fun invoke(i: Int): Any? { items[i]; return null } }
