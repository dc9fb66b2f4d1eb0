/*
 * Removes the entry at one position from a server playlist, then refreshes playlists and the open
 * page.
 */
package app.lanlania.ui

import app.lanlania.data.Playlist
import app.lanlania.data.SubsonicClient

internal class RemoveFromPlaylistAction(
    private val client: SubsonicClient,
    private val playlist: Playlist,
    private val index: Int,
    private val model: MainViewModel,
) {
    suspend fun run() {
        client.removeFromPlaylist(playlist.id, listOf(index))
        model.reloadPlaylists()
        // Reloads whatever page is open so its tracks match the server.
        model.detail?.let { model.loadDetail(it) }
        model.showNotice("Removed from ${playlist.name}")
    }
}
