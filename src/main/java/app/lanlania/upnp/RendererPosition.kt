package app.lanlania.upnp

/**
 * A renderer's current track URI and position (ms). [trackUri] is nullable.
 */
data class RendererPosition(val trackUri: String?, val relTimeMs: Long)
