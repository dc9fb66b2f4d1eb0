package app.lanlania.ui

import app.lanlania.data.Track
import app.lanlania.player.PlaybackManager

internal class PlaySongsAction(
    private val songs: List<Track>,
    private val index: Int,
) {
    suspend fun run() {
        // Hands the full list and start index to PlaybackManager unchanged.
        PlaybackManager.play(songs, index)
    }
}
