/*
 * Holds one track's metadata as an immutable serializable record, with every field but id given a
 * default so it may be absent when decoding.
 */
package app.lanlania.data

import kotlinx.serialization.Serializable

@Serializable
data class Track(
    val id: String,
    val title: String = "",
    val artist: String = "",
    val album: String = "",
    val track: Int = 0,
    val duration: Int = 0,
    val coverArt: String? = null,
    val suffix: String = "",
    val starred: String? = null,
    val streamUrl: String? = null,
    val artworkUrl: String? = null,
    val path: String? = null,
    val replayGain: ReplayGainInfo? = null,
    val year: Int = 0,
    val created: String? = null,
    val playCount: Int = 0,
    val played: String? = null,
    val artistId: String = "",
    val albumId: String = ""
) {
    /**
     * True only when id starts with "radio:", so "radio:5" counts and "5" does not.
     */
    val isRadio: Boolean
        get() = id.startsWith("radio:")
}
