/*
 * Adds the given tracks to an existing playlist on the server by id, then reloads the playlist
 * list and shows a notice naming it.
 */
package app.lanlania.ui

import app.lanlania.data.Playlist
import app.lanlania.data.SubsonicClient
import app.lanlania.data.Track

internal class AddToPlaylistAction(
    private val client: SubsonicClient,
    private val playlist: Playlist,
    private val songs: List<Track>,
    private val model: MainViewModel,
) {
    suspend fun run() {
        client.addToPlaylist(playlist.id, songs.map { it.id })
        model.reloadPlaylists()
        model.showNotice("Added to ${playlist.name}")
    }
}
