/*
 * Returns the server's playlist list as fetched from the client.
 */
package app.lanlania.ui

import app.lanlania.data.Playlist
import app.lanlania.data.SubsonicClient

internal class LoadPlaylists(private val client: SubsonicClient) {
    suspend fun run(): List<Playlist> = client.playlists()
}
