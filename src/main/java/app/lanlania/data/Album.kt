package app.lanlania.data

import kotlinx.serialization.Serializable

/** An album as the server lists it. */
@Serializable
data class Album(
    val id: String,
    val name: String = "",
    val artist: String = "",
    val artistId: String = "",
    val coverArt: String? = null,
    val songCount: Int = 0,
    val duration: Int = 0,
    val year: Int = 0,
    val genre: String? = null,
    val created: String? = null,
    val starred: String? = null,
)
