/*
 * Fetches the data a detail page shows and hands it to the model, discarding each result if the
 * model has since switched to another page; radio pages are delegated to the model.
 */
package app.lanlania.ui

import app.lanlania.data.SubsonicClient

internal class DetailLoader(
    private val page: Detail,
    private val client: SubsonicClient,
    private val model: MainViewModel,
) {
    suspend fun run() {
        when (val page = page) {
            is Detail.AlbumPage -> {
                val tracks = client.tracks(page.album.id)
                if (model.detail == page) model.setTracks(tracks)
            }
            is Detail.PlaylistPage -> {
                val tracks = client.playlistTracks(page.playlist.id)
                if (model.detail == page) model.setTracks(tracks)
            }
            is Detail.ArtistPage -> {
                // Clears the previous artist's biography and top songs before fetching, so stale
                // ones don't show meanwhile.
                model.setArtistBio(null); model.setArtistTop(emptyList())
                val albums = client.artistAlbums(page.artist.id)
                if (model.detail == page) model.setDetailAlbums(albums)
                // Biography and top songs (looked up by name) are optional: a failure yields null
                // or an empty list instead of aborting.
                val bio = runCatching { client.artistBio(page.artist.id) }.getOrNull()
                if (model.detail == page) model.setArtistBio(bio)
                val top = runCatching { client.topSongs(page.artist.name) }.getOrDefault(emptyList())
                if (model.detail == page) model.setArtistTop(top)
            }
            is Detail.GenrePage -> {
                // Use the albums already indexed for this genre; only when there
                // are none, fetch each member genre and drop duplicate albums.
                var albums = model.genreAlbums[page.genre.value] ?: emptyList()
                // Untagged genres always use the model's untagged album list, ignoring the indexed
                // map.
                if (page.genre.untagged) albums = model.untaggedAlbums
                else if (albums.isEmpty()) {
                    // Example: members A and B both returning album x give one x, since distinctBy
                    // keeps the first by id.
                    albums = page.genre.members.flatMap { client.albumsByGenre(it) }
                        .distinctBy { it.id }
                }
                if (model.detail == page) model.setDetailAlbums(albums)
            }
            is Detail.RadioGenrePage -> model.loadGenreStations(page)
            is Detail.JwPage -> model.loadJwCategory(page)
            is Detail.MyStationsPage,
            is Detail.FolderPage, is Detail.MixPage,
            is Detail.ReadPage -> Unit // nothing to load here
        }
    }
}
