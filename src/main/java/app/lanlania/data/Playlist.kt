package app.lanlania.data

import kotlinx.serialization.Serializable

/** A named collection of songs. */
@Serializable
data class Playlist(
    val id: String,
    val name: String = "",
    val songCount: Int = 0,
    val duration: Int = 0,
    val coverArt: String? = null,
    val owner: String = "",
    val readonly: Boolean = false
)
