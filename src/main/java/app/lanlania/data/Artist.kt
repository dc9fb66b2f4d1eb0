package app.lanlania.data

import kotlinx.serialization.Serializable

@Serializable
data class Artist(
    val id: String,
    val name: String = "",
    val albumCount: Int = 0,
    val coverArt: String? = null,
    val roles: List<String> = emptyList(),
) {
    /**
     * Secondary line for an artist row: album count when the server reports
     * one, otherwise the artist's first role with its first letter capitalised,
     * otherwise "Artist".
     */
    val summary: String
        get() = when {
            // A count of 1 gives "1 album" and 3 gives "3 albums"; zero or negative counts fall
            // through to roles.
            albumCount > 0 -> "$albumCount album${if (albumCount == 1) "" else "s"}"
            // Only the first role is shown, so ["composer", "artist"] gives "Composer".
            roles.isNotEmpty() -> roles.first().replaceFirstChar { it.uppercase() }
            else -> "Artist"
        }
}
