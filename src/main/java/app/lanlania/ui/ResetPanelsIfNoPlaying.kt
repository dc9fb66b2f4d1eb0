package app.lanlania.ui

import androidx.compose.runtime.MutableState

/** Closes the now-playing, queue and lyrics panels when nothing is playing. */
internal class ResetPanelsIfNoPlaying(
    private val playing: NowPlaying?,
    private val showNowPlaying: MutableState<Boolean>,
    private val showQueue: MutableState<Boolean>,
    private val showLyrics: MutableState<Boolean>
) {
    /**
     * Does nothing while something is playing; with null playing, all three panels close together.
     */
    fun reset() {
        if (playing == null) {
            showNowPlaying.value = false
            showQueue.value = false
            showLyrics.value = false
        }
    }
}
