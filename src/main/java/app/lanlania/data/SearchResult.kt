package app.lanlania.data

/** Results from searching the library. */
data class SearchResult(val albums: List<Album>, val tracks: List<Track>, val artists: List<Artist> = emptyList())
