/*
 * Fetches the artist list from the server client and returns it unchanged.
 */
package app.lanlania.ui

import app.lanlania.data.Artist
import app.lanlania.data.SubsonicClient

internal class LoadArtists(private val client: SubsonicClient) {
    suspend fun run(): List<Artist> = client.artists()
}
