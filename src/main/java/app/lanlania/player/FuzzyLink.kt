package app.lanlania.player

/** A pair of artists declared related, matched in either direction and
 *  one hop only (no chaining). */
data class FuzzyLink(val a: ArtistRef, val b: ArtistRef)
