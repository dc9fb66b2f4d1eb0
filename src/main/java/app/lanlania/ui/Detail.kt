/*
 * Models each destination a detail screen can open, along with the data that page needs. Because
 * the interface is sealed, a when over Detail can cover every case without an else branch.
 */
package app.lanlania.ui

import app.lanlania.data.Album
import app.lanlania.data.Artist
import app.lanlania.data.Genre
import app.lanlania.data.JwCategory
import app.lanlania.data.Playlist
import app.lanlania.data.RadioGenre

/**
 * A detail page: an album, artist, playlist, mix, radio, reading, JW,
 * folder or genre view.
 */
sealed interface Detail {
    data class AlbumPage(val album: Album) : Detail
    data class ArtistPage(val artist: Artist) : Detail
    data class PlaylistPage(val playlist: Playlist) : Detail
    data class MixPage(val mixId: String) : Detail
    /**
     * This page carries no payload, so a single data object instance stands for it, as it does for
     * ReadPage.
     */
    data object MyStationsPage : Detail
    data class RadioGenrePage(val genre: RadioGenre) : Detail
    data object ReadPage : Detail
    data class JwPage(val category: JwCategory) : Detail
    data class FolderPage(val path: String) : Detail
    data class GenrePage(val genre: Genre) : Detail
}
