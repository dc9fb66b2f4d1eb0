/*
 * Renames a server playlist, reloads the playlist list and shows a notice.
 */
package app.lanlania.ui

import app.lanlania.data.Playlist
import app.lanlania.data.SubsonicClient

internal class RenamePlaylistAction(
    private val client: SubsonicClient,
    private val playlist: Playlist,
    private val name: String,
    private val model: MainViewModel,
) {
    suspend fun run() {
        // Trimming here and in the notice keeps both showing the same name.
        client.renamePlaylist(playlist.id, name.trim())
        model.reloadPlaylists()
        model.showNotice("Renamed to ${name.trim()}")
    }
}
