/*
 * Pairs a search query with its SearchResult and a playlist list that defaults to empty.
 */
package app.lanlania.ui

import app.lanlania.data.Playlist
import app.lanlania.data.SearchResult

data class SearchResults(
    val query: String,
    val result: SearchResult,
    val playlists: List<Playlist> = emptyList(),
)
