package app.lanlania.player

import androidx.media3.common.Player
import app.lanlania.data.SubsonicClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Scrobbles to the server so "recently played" reflects what you actually listened to.
 *
 * Announces "now playing" (not a submission) once you've heard a few seconds of a track, and
 * submits it as played once you've heard half of it (at least 30 seconds, at most 4 minutes).
 * Only counts time while playing and ready — pausing mid-track won't inflate it — and it resets
 * whenever a new track starts, including when one track repeats. Tracks shorter than 30s are never
 * submitted, and radio streams are skipped.
 */
class Scrobbler(
    private val scope: CoroutineScope,
    private val player: () -> Player?,
    private val client: () -> SubsonicClient?,
    private val enabled: () -> Boolean,
) {
    private var songId: String? = null
    private var listenedMs = 0L
    private var lastPositionMs = 0L
    private var announced = false
    private var counted = false

    init {
        scope.launch {
            while (true) {
                delay(TICK_MS)
                try {
                    tick()
                } catch (e: CancellationException) {
                    // Rethrown so cancelling the scope ends the loop; the catch below would
                    // otherwise swallow it and keep ticking.
                    throw e
                } catch (e: Exception) {
                    // A failed tick is ignored; the next one tries again.
                }
            }
        }
    }

    private suspend fun tick() {
        val p = player()
        val mediaId = p?.currentMediaItem?.mediaId
        // Don't scrobble radio, other streamed items, or remote playback.
        if (
            p == null ||
                mediaId == null ||
                mediaId.startsWith("radio:") ||
                mediaId.startsWith("jw:") ||
                mediaId.startsWith("recv:") ||
                mediaId.startsWith("upnp-other:") ||
                !enabled()
        ) {
            // Clearing the state means returning to the same track starts a fresh count.
            if (songId != null) reset(null, 0)
            return
        }
        val position = p.currentPosition

        // New track, or a large backward seek (a repeat of the same track) → restart the count.
        if (mediaId != songId || position + RESTART_SLACK_MS < lastPositionMs) {
            reset(mediaId, position)
        }
        // Kept current even while paused, so a seek made while paused is judged against the latest
        // position.
        lastPositionMs = position

        // Count only real listening: playing and ready.
        if (!p.playWhenReady || p.playbackState != Player.STATE_READY) return
        // A fixed 2 s per tick rather than the position change, so seeking forward never counts as
        // listening.
        listenedMs += TICK_MS

        val api = client() ?: return
        // Announce "now playing" once a few seconds have been heard.
        if (!announced && listenedMs >= 4_000L) {
            // Set before the call, so a failed announce is not retried for this track.
            announced = true
            withContext(Dispatchers.IO) { api.scrobble(mediaId, submission = false) }
        }
        // Unknown or non-positive duration becomes 0, which never reaches the 30 s minimum.
        val duration = p.duration.takeIf { it > 0 } ?: 0L
        if (!counted && duration >= MIN_SONG_MS) {
            // Half the track, clamped to 30 s–4 min: a 40 s track needs 30 s, a 6 min track 3 min,
            // a 10 min track 4 min.
            val halfway = (duration / 2).coerceIn(MIN_SONG_MS, MAX_LISTEN_MS)
            if (listenedMs >= halfway) {
                counted = true
                withContext(Dispatchers.IO) { api.scrobble(mediaId, submission = true) }
            }
        }
    }

    private fun reset(id: String?, position: Long) {
        songId = id
        listenedMs = 0
        lastPositionMs = position
        announced = false
        counted = false
    }

    private companion object {
        const val TICK_MS = 2_000L
        const val MIN_LISTEN_MS = 30_000L
        const val MIN_SONG_MS = 30_000L // don't scrobble tracks shorter than this
        const val MAX_LISTEN_MS = 240_000L // never need to listen longer than this to count
        const val RESTART_SLACK_MS = 10_000L // small backward jump (rebuffer) doesn't reset the count
    }
}
