package app.lanlania.ui

import app.lanlania.data.Genre
import java.util.Locale

// Display genre -> the lowercase tag spellings folded into it.
private val GenreGroups: Map<String, List<String>> = mapOf(
    "Classical" to listOf("classical", "classic", "klassiek", "klassische musik", "cl\u00e1sica", "\u30af\u30e9\u30b7\u30c3\u30af"),
    "Electronic" to listOf("electronic music", "electronica", "electronic"),
    "Easy listening" to listOf("easy listening", "easy"),
)

// Merges spelling variants of a genre into one entry (summing their counts), sorts by
// name and, when some albums have no genre, puts a "No genre" entry first.
private fun mergeGenres(raw: List<Genre>, untaggedAlbums: Int): List<Genre> {
    // Tags are lowercased before lookup, so "Classic" and "CLASSIC" both fold into "Classical".
    // Unmatched genres keep their exact spelling as key, so case variants of them stay separate
    // entries.
    val merged = raw.groupBy { genre ->
        GenreGroups.entries.firstOrNull { it.value.contains(genre.value.lowercase(Locale.ROOT)) }?.key
            ?: genre.value
    }.map { (name, members) ->
        Genre(
            songCount = members.sumOf { it.songCount },
            albumCount = members.sumOf { it.albumCount },
            members = members.map { it.value },
            value = name,
        )
    }.sortedBy { it.value.lowercase(Locale.ROOT) }
    // Added after sorting so it always leads; a zero or negative count leaves it out.
    val noGenre = Genre(untagged = true, value = "No genre", albumCount = untaggedAlbums)
    return if (untaggedAlbums > 0) listOf(noGenre) + merged else merged
}
