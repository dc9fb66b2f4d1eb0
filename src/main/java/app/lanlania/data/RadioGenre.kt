package app.lanlania.data

/**
 * A curated radio genre. [tag] is matched (as a substring) against Radio Browser tags. [aliases]
 * broadens the match to further tag spellings of the same genre.
 */
data class RadioGenre(
    val name: String,
    val tag: String,
    val aliases: List<String> = emptyList(),
) {
    /** True when this genre applies to a station with the given comma-separated Radio Browser tags. */
    fun matches(stationTags: String): Boolean {
        if (tag.isEmpty()) return true // empty tag: every station
        // Only the station tags are lowercased, so tag and aliases must already be lowercase to
        // match.
        val list = stationTags.lowercase().split(',').map { it.trim() }
        if (list.isEmpty()) return false
        // Substring match: tag "rock" also accepts "hard rock" and "rocksteady".
        return list.any { t ->
            t.contains(tag) || aliases.any { a -> t.contains(a) }
        }
    }
}
