package app.lanlania.player

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** Start the current entry. If `autoplay` and startPositionMs is above one
 *  second, wait 800ms and then seek the renderer to that position.
 *  If the seek fails, the reported position falls back to 0. */
private suspend fun UpnpPlayer.playQueueStart(autoplay: Boolean, startPositionMs: Long) {
    startCurrent(autoplay)
    // Exactly 1000ms or less, or autoplay off, skips the delay and seek and leaves positionMillis
    // untouched.
    if (autoplay && startPositionMs > 1000L) {
        delay(800L)
        // runCatching would swallow CancellationException; rethrow so coroutine
        // cancellation propagates cleanly.
        try {
            client.seek(hms(startPositionMs))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            positionMillis = 0L
            return
        }
        try {
            // Only reached after the seek succeeds, so a failed seek never reports the requested
            // start.
            positionMillis = startPositionMs
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            positionMillis = 0L
        }
    }
}
