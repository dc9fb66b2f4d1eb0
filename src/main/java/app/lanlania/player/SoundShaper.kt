package app.lanlania.player

import android.os.Bundle
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.lanlania.ui.RgMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.pow

/**
 * Sound shaping on top of a plain ExoPlayer: ReplayGain volume AND edge
 * fade, driven together (one driver owns `player.volume`).
 *
 * - ReplayGain: the `rg_track`/`rg_album` metadata extras are converted to a
 *   linear volume `10^(dB/20)`, capped at 1.0.
 * - Fade: a volume envelope at both edges of the track, applied by
 *   `SoundShaper` to `player.volume`.
 *
 * The edge loop polls every 100 ms ONLY while playing.
 */
class SoundShaper(
    private val player: ExoPlayer,
    private val scope: CoroutineScope,
) {
    var mode: RgMode = RgMode.Off
        set(value) {
            // Setters reapply at once, so a change takes effect even while paused.
            field = value
            refresh()
        }

    var fadeMs: Int = 0
        set(value) {
            field = value
            refresh()
        }

    /** ReplayGain base gain (0f..1f) of the current item. */
    private var base: Float = 1f

    private var ticker: Job? = null

    init {
        player.addListener(
            object : Player.Listener {
                override fun onMediaItemTransition(
                    mediaItem: MediaItem?,
                    reason: Int,
                ) {
                    refresh()
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    // While paused, volume is only updated by refresh, not by the loop.
                    if (isPlaying) startTicking() else stopTicking()
                }
            },
        )
    }

    /** ReplayGain: gain -> linear volume (0f..1f), per the selected mode. */
    fun gainVolume(item: MediaItem?): Float {
        val extras = item?.mediaMetadata?.extras ?: return 1f
        val track = extras.readGain(EXTRA_TRACK_GAIN)
        val album = extras.readGain(EXTRA_ALBUM_GAIN)
        val db =
            when (mode) {
                RgMode.Off -> null
                // The other gain is the fallback when the preferred one is missing; with neither,
                // volume stays 1.
                RgMode.Track -> track ?: album
                RgMode.Album -> album ?: track
            } ?: return 1f
        // Converts dB to amplitude: -6 dB gives 10^(-0.3) ≈ 0.50, while +3 dB (≈ 1.41) is capped
        // to 1.0, so positive gain never boosts.
        return 10.0.pow(db / 20.0).toFloat().coerceAtMost(1f)
    }

    /** Gain stored under [key], or null if absent. */
    private fun Bundle.readGain(key: String): Double? = if (containsKey(key)) getDouble(key) else null

    /** Recomputes base gain + current volume (track change, mode/fade change). */
    private fun refresh() {
        base = gainVolume(player.currentMediaItem)
        apply()
    }

    /** Volume = base x edge envelope. */
    private fun apply() {
        // Radios get no fade envelope.
        val isRadio = player.currentMediaItem?.mediaId?.startsWith("radio:") == true
        val duration = player.duration
        val envelope =
            if (fadeMs <= 0 || isRadio || duration == C.TIME_UNSET || duration <= 0L) {
                1f
            } else {
                val position = player.currentPosition
                // Fade-in at the beginning and fade-out at the end; full volume in between.
                val fadeIn = (position.toFloat() / fadeMs).coerceIn(0f, 1f)
                // With fadeMs 2000 and 1 s left, fadeOut is 1000/2000 = 0.5.
                val fadeOut = ((duration - position).toFloat() / fadeMs).coerceIn(0f, 1f)
                minOf(fadeIn, fadeOut)
            }
        val target = (base * envelope).coerceIn(0f, 1f)
        // Avoid microscopic writes.
        if (abs(target - player.volume) > 0.004f) player.volume = target
    }

    private fun startTicking() {
        // Guards against a second concurrent loop if playing is reported twice.
        if (ticker?.isActive == true) return
        ticker =
            scope.launch {
                // Ends only through cancellation; delay is the cancellation point.
                while (true) {
                    apply()
                    delay(TICK_MS)
                }
            }
    }

    private fun stopTicking() {
        ticker?.cancel()
        ticker = null
    }

    companion object {
        const val EXTRA_TRACK_GAIN = "rg_track"
        const val EXTRA_ALBUM_GAIN = "rg_album"
        private const val TICK_MS = 100L
    }
}
