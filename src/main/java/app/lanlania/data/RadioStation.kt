package app.lanlania.data

import kotlinx.serialization.Serializable

/** An internet radio station from the Radio Browser directory. */
@Serializable
data class RadioStation(
    val id: String,
    val name: String,
    val streamUrl: String,
    val country: String = "",
    val codec: String = "",
    val bitrate: Int = 0,
    /** Remote station logo URL, or null. */
    val artworkUrl: String? = null,
) {
    /** "MP3 256 kbps", omitting blank, "UNKNOWN" or zero fields. */
    val format: String get() = listOfNotNull(
        codec.takeIf { it.isNotBlank() && it != "UNKNOWN" },
        bitrate.takeIf { it > 0 }?.let { "$it kbps" },
    ).joinToString(" ")

    /** "US \u00b7 MP3 256 kbps" for the row / search result subtitle. */
    val details: String get() = listOf(country, format).filter { it.isNotBlank() }.joinToString(" \u00b7 ")

    /** Bridge to the audio engine: wraps the stream as a playable [Track]. */
    fun toTrack(): Track = Track(
        id = "radio:$id",
        title = name,
        artist = details,
        suffix = when (codec.uppercase()) { "AAC", "AAC+" -> "aac"; "OGG" -> "ogg"; else -> "mp3" },
        streamUrl = streamUrl,
        artworkUrl = artworkUrl,
    )
}
