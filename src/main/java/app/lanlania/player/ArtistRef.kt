package app.lanlania.player

/** An artist as fuzzy radio knows it: the server's id (may be blank) and the name. */
data class ArtistRef(val id: String, val name: String)
