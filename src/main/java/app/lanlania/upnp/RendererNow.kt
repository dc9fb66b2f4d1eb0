package app.lanlania.upnp

/**
 * A renderer's live state. The string fields are nullable.
 */
data class RendererNow(
    val state: String?,
    val trackUri: String?,
    val relTimeMs: Long,       // ms
    val durationMs: Long,      // ms
    val title: String?,
    val artist: String?,
    val album: String?,
    val artUri: String?,
)
