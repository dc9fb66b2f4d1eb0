/*
 * Hands the whole song list to the playback manager, starting at the chosen index.
 */
package app.lanlania.ui

import app.lanlania.data.Track
import app.lanlania.player.PlaybackManager

internal class PlaySearchSongAction(
    private val songs: List<Track>,
    private val index: Int,
) {
    suspend fun run() {
        PlaybackManager.play(songs, index)
    }
}
