/*
 * Creates a named playlist holding the given tracks, reloads playlists and shows a notice.
 */
package app.lanlania.ui

import app.lanlania.data.SubsonicClient
import app.lanlania.data.Track

internal class CreatePlaylistAction(
    private val client: SubsonicClient,
    private val clean: String,
    private val songs: List<Track>,
    private val model: MainViewModel,
) {
    suspend fun run() {
        client.createPlaylist(clean, songs.map { it.id })
        model.reloadPlaylists()
        // With no songs the notice reads "Created <name>", otherwise "Added to <name>".
        val verb = if (songs.isEmpty()) "Created " else "Added to "
        model.showNotice("$verb$clean")
    }
}
