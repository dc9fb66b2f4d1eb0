package app.lanlania.upnp

/**
 * A single-renderer media backend.
 */
interface RendererBackend {
    fun play()
    fun pause()
    fun next()
    fun previous()
    /** Load [uri] with DIDL [metadata]. */
    fun setUri(uri: String, metadata: String)
    /** Queue a next [uri]/[metadata] on this renderer. */
    fun setNextUri(uri: String, metadata: String)
    /** Seek to an absolute position (ms). */
    fun seekTo(positionMs: Long)
    /** Stop playback on this renderer. */
    fun stop()
    fun isMuted(): Boolean
    fun setMuted(muted: Boolean)
    fun volumePercent(): Int
    fun setVolumePercent(percent: Int)
    /**
     * Returns one snapshot of the current and queued next URI with metadata, plus position and
     * duration.
     */
    fun status(): RendererStatus
}
