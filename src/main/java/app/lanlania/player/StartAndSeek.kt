package app.lanlania.player

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

internal suspend fun UpnpPlayer.startAndSeek(resumeAt: Long) {
    startCurrent(true)
    // Resume positions up to 1000 ms skip the seek.
    if (resumeAt <= 1000) return
    delay(800L)
    try {
        client.seek(hms(resumeAt))
        positionMillis = resumeAt
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        positionMillis = 0L
    }
}
