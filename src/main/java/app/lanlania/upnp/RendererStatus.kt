package app.lanlania.upnp

/** Snapshot of a renderer's playback. `transportState` is the UPnP transport state. */
class RendererStatus(
    val transportState: String,
    val uri: String,
    val metadata: String,
    val nextUri: String,
    val nextMetadata: String,
    val positionMs: Long,
    val durationMs: Long,
)
