/*
 * Delegates to the model to build the genres snapshot using the given server client.
 */
package app.lanlania.ui

import app.lanlania.data.GenresSnapshot
import app.lanlania.data.SubsonicClient

internal class GenreSnapshotLoader(
    private val model: MainViewModel,
    private val client: SubsonicClient,
) {
    suspend fun run(): GenresSnapshot = model.genreSnapshot(client)
}
