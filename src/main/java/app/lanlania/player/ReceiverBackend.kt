package app.lanlania.player

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import app.lanlania.upnp.RendererBackend
import app.lanlania.upnp.RendererStatus
import app.lanlania.upnp.RendererXml
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * The UPnP receiver driving the local player. Every call hops onto the main thread,
 * where the player is used.
 */
class ReceiverBackend(context: Context) : RendererBackend {

    private val audio = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var muted = false
    private var paused = false
    private var currentUri = ""
    private var currentMetadata = ""
    private var nextUri = ""
    private var nextMetadata = ""

    // When playback moves on to the queued next track, by itself or by Next, it becomes the
    // current one. Anything before the playing item is history and is removed.
    private val pruneOldItems = object : Player.Listener {
        override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
            if (!ours()) return
            val player = PlaybackManager.localPlayer
            // The playing item is kept at index 0, so a later index is the queued next track.
            if (player.currentMediaItemIndex > 0) {
                currentUri = nextUri
                currentMetadata = nextMetadata
                nextUri = ""
                nextMetadata = ""
            }
            // This keeps the playing item at index 0, so at most one queued item follows it.
            while (player.currentMediaItemIndex > 0) player.removeMediaItem(0)
        }
    }

    /**
     * Blocks the calling thread until the block has run on the main thread, and returns its
     * result. If the caller is already on the main thread, the block runs inline.
     */
    private fun <T> onMain(block: () -> T): T = runBlocking {
        withContext(Dispatchers.Main.immediate) { block() }
    }

    /** True only while it is our item answering. See [RECV_PREFIX]. */
    private fun ours() = PlaybackManager.localPlayer.currentMediaItem
        ?.mediaId?.startsWith(RECV_PREFIX) == true

    /** Start listening for item transitions on the local player. */
    fun attach() = onMain { PlaybackManager.localPlayer.addListener(pruneOldItems) }

    /** Stop listening, and take the track down if it is ours. */
    fun detach() = onMain {
        PlaybackManager.localPlayer.removeListener(pruneOldItems)
        if (ours()) {
            PlaybackManager.localPlayer.stop()
            PlaybackManager.localPlayer.clearMediaItems()
        }
    }

    /** Stops the radio and drops any selected renderer so the local player is free. */
    private fun takeOver() {
        FuzzyRadio.stop()
        if (PlaybackManager.renderer.value != null) PlaybackManager.selectRenderer(null, false)
    }

    /** One field out of the DIDL-Lite, unescaped and trimmed. */
    private fun itemTag(didl: String, tag: String): String? =
        Regex("<$tag[^>]*>([\\s\\S]*?)</$tag>").find(didl)
            ?.groupValues?.get(1)?.let(RendererXml::unescape)?.trim()

    private fun item(uri: String, didl: String): MediaItem = MediaItem.Builder()
        // The prefix marks this item as one loaded by the receiver.
        .setMediaId("$RECV_PREFIX${uri.hashCode()}")
        .setUri(uri)
        .setMediaMetadata(MediaMetadata.Builder()
            .setTitle(itemTag(didl, "dc:title") ?: uri.substringAfterLast('/').substringBefore('?'))
            .setArtist(itemTag(didl, "upnp:artist") ?: itemTag(didl, "dc:creator"))
            .setAlbumTitle(itemTag(didl, "upnp:album"))
            .setArtworkUri(itemTag(didl, "upnp:albumArtURI")?.takeIf { it.startsWith("http") }?.let { Uri.parse(it) })
            .build())
        .build()

    override fun setUri(uri: String, metadata: String) {
        onMain {
            val player = PlaybackManager.localPlayer
            currentUri = uri
            currentMetadata = metadata
            nextUri = ""
            nextMetadata = ""
            paused = false
            // An empty URI unloads the track, but only if the receiver owns the player.
            if (uri.isEmpty()) {
                if (ours()) { player.stop(); player.clearMediaItems() }
                return@onMain
            }
            // This must run before setMediaItem so the radio and any selected renderer let go of
            // the local player.
            takeOver()
            player.setMediaItem(item(uri, metadata))
            // Load without starting; the controller sends `play` separately.
            player.playWhenReady = false
            player.prepare()
        }
    }

    // Replaces whatever is queued behind the item that is playing now.
    override fun setNextUri(uri: String, metadata: String) {
        onMain {
            val player = PlaybackManager.localPlayer
            nextUri = uri
            nextMetadata = metadata
            if (!ours()) return@onMain
            // Trims everything after the current item. For example, 3 items at index 0 become 1.
            while (player.mediaItemCount > player.currentMediaItemIndex + 1)
                player.removeMediaItem(player.mediaItemCount - 1)
            // Nothing is appended when no item is loaded. An empty URI only clears the queue.
            if (uri.isNotEmpty() && player.mediaItemCount > 0) player.addMediaItem(item(uri, metadata))
        }
    }

    override fun play() {
        onMain {
            val player = PlaybackManager.localPlayer
            if (!ours()) return@onMain
            paused = false
            // A track that has run out starts again from the beginning.
            if (player.playbackState == Player.STATE_ENDED) player.seekTo(0)
            // A player left idle has to be prepared again before it can play.
            if (player.playbackState == Player.STATE_IDLE) player.prepare()
            player.play()
        }
    }

    override fun pause() {
        onMain {
            if (!ours()) return@onMain
            paused = true
            PlaybackManager.localPlayer.pause()
        }
    }

    // Stop keeps the item loaded, paused at the start.
    override fun stop() {
        onMain {
            if (!ours()) return@onMain
            val player = PlaybackManager.localPlayer
            paused = false
            // Pausing and rewinding, rather than stopping the player, keeps the item loaded.
            // Clearing paused makes status report STOPPED.
            player.pause()
            player.seekTo(0)
        }
    }

    override fun seekTo(positionMs: Long) {
        onMain { if (ours()) PlaybackManager.localPlayer.seekTo(positionMs) }
    }

    override fun next() {
        onMain { if (ours()) PlaybackManager.localPlayer.seekToNextMediaItem() }
    }

    override fun previous() {
        onMain { if (ours()) PlaybackManager.localPlayer.seekToPreviousMediaItem() }
    }

    override fun status(): RendererStatus {
        return onMain {
            val player = PlaybackManager.localPlayer
            if (!ours()) return@onMain RendererStatus("NO_MEDIA_PRESENT", "", "", "", "", 0L, 0L)
            RendererStatus(
                transportState = when {
                    player.mediaItemCount == 0 -> "NO_MEDIA_PRESENT"
                    player.playbackState == Player.STATE_ENDED -> "STOPPED"
                    player.playWhenReady -> if (player.playbackState == Player.STATE_READY) "PLAYING" else "TRANSITIONING"
                    // Both pause and stop leave playWhenReady false, so only the paused flag tells
                    // PAUSED_PLAYBACK from STOPPED.
                    paused -> "PAUSED_PLAYBACK"
                    else -> "STOPPED"
                },
                uri = currentUri,
                metadata = currentMetadata,
                nextUri = nextUri,
                nextMetadata = nextMetadata,
                positionMs = player.currentPosition.coerceAtLeast(0L),
                durationMs = player.duration.takeIf { it != C.TIME_UNSET } ?: 0L,
            )
        }
    }

    override fun volumePercent(): Int {
        // The floor of 1 avoids dividing by zero. At volume 7 of 15, this gives 46.
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max
    }

    override fun setVolumePercent(percent: Int) {
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        audio.setStreamVolume(
            AudioManager.STREAM_MUSIC,
            (percent.coerceIn(0, 100) * max + 50) / 100,
            0,
        )
    }

    override fun isMuted() = muted

    override fun setMuted(muted: Boolean) {
        // isMuted reports this flag, not the stream's own mute state.
        this.muted = muted
        audio.adjustStreamVolume(
            AudioManager.STREAM_MUSIC,
            if (muted) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE,
            0,
        )
    }

    private companion object {
        /** Media id prefix marking items loaded by this receiver. */
        const val RECV_PREFIX = "recv:"
    }
}
