/*
 * Fetches starred items and repackages only their albums and songs into a favorites snapshot.
 */
package app.lanlania.ui

import app.lanlania.data.FavoritesSnapshot
import app.lanlania.data.SubsonicClient

internal class LoadFavorites(private val client: SubsonicClient) {
    suspend fun run(): FavoritesSnapshot =
        client.starred().let { FavoritesSnapshot(it.albums, it.songs) }
}
