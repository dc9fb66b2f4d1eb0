package app.lanlania.player

import androidx.media3.common.Player
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Sleep timer: pauses playback either after a set number of minutes, or at the end of the current
 * song. Runs on [PlaybackManager].scope.
 */
object SleepTimer {
    private val _state = MutableStateFlow(SleepState())

    /** What's active on the sleep timer, if anything (a timed end, or end-of-song). */
    val state: StateFlow<SleepState> = _state.asStateFlow()

    private var job: Job? = null

    /** Pause after [minutes]. Sets/replaces any existing sleep timer. */
    fun startMinutes(minutes: Int) {
        // Cancelling first keeps only one timer job running and replaces the state.
        cancel()
        // A wall-clock deadline checked every second; 15 minutes gives now + 900,000 ms.
        val endsAt = System.currentTimeMillis() + minutes * 60_000L
        _state.value = SleepState(endsAtMs = endsAt)
        job =
            PlaybackManager.scope.launch {
                while (System.currentTimeMillis() < endsAt) delay(1_000)
                fire()
            }
    }

    /** Pause when the current song ends, or shortly before it does. */
    fun startEndOfSong() {
        cancel()
        _state.value = SleepState(endOfSong = true)
        job =
            PlaybackManager.scope.launch {
                // Taken before the first delay, so any later change of item means the song ended.
                val firstId = PlaybackManager.player.value?.currentMediaItem?.mediaId
                delay(400)
                while (true) {
                    val p = PlaybackManager.player.value
                    // Without a player, keep waiting for one.
                    if (p != null) {
                        // Current song changed → it finished and the next began.
                        if (p.currentMediaItem?.mediaId != firstId) {
                            fire()
                            break
                        }
                        // Within the last 700 ms of the song.
                        val duration = p.duration
                        // Polled every 400 ms, so a 700 ms window is seen at least once during
                        // normal playback, pausing before the next song begins.
                        if (duration > 0 && duration - p.currentPosition <= 700L) {
                            fire()
                            break
                        }
                    }
                    delay(400)
                }
            }
    }

    /** Cancel whichever sleep timer is active. */
    fun cancel() {
        job?.cancel()
        job = null
        _state.value = SleepState()
    }

    private fun fire() {
        PlaybackManager.player.value?.pause()
        // Clears the job without cancelling it, because fire() runs inside that job.
        job = null
        _state.value = SleepState()
    }
}
