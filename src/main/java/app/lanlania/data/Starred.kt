package app.lanlania.data

/** What the user has starred. */
data class Starred(val albums: List<Album>, val songs: List<Track>)
