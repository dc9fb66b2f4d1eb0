/*
 * Deletes a server playlist, reloads the playlist list and shows a notice.
 */
package app.lanlania.ui

import app.lanlania.data.Playlist
import app.lanlania.data.SubsonicClient

internal class DeletePlaylistAction(
    private val client: SubsonicClient,
    private val playlist: Playlist,
    private val model: MainViewModel,
) {
    suspend fun run() {
        client.deletePlaylist(playlist.id)
        // Goes back only if the open detail page shows this playlist, matched by id.
        if (model.detail.let { it is Detail.PlaylistPage && it.playlist.id == playlist.id }) model.back()
        model.reloadPlaylists()
        model.showNotice("Deleted ${playlist.name}")
    }
}
