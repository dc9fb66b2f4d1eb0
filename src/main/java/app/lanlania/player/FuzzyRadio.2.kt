package app.lanlania.player

/** Artist names compared loosely: trimmed and folded to lower case. */
internal fun key(name: String) = name.trim().lowercase()

/**
 * Ids decide only when both sides have one; otherwise names compare loosely.
 */
internal fun ArtistRef.sameAs(other: ArtistRef) =
    if (id.isNotBlank() && other.id.isNotBlank()) id == other.id else key(name) == key(other.name)
