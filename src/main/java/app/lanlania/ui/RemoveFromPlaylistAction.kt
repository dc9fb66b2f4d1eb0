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
        val p = playlist
        client.removeFromPlaylist(p.id, listOf(index))
        model.reloadPlaylists()
        // Reload whatever page is open so its tracks, and any later removal indexes, match the
        // server.
        model.detail?.let { model.loadDetail(it) }
        model.showNotice("Removed from ${p.name}")
    }
}
