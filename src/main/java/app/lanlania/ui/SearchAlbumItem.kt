package app.lanlania.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.lanlania.data.Album

/** Album row in the search results; tapping plays the album. */
@Composable
internal fun searchAlbumItem(items: List<Album>, i: Int, vm: MainViewModel) {
    // Throws if i is outside items.
    val album = items[i]
    // Click handler is cached and rebuilt only when vm or album changes
    val onClick = remember(vm, album) { { vm.playAlbum(album) } }
    // Cover art is requested at size 200.
    ResultRow(
        coverUrl = vm.coverUrl(album.coverArt, 200),
        title = album.name,
        subtitle = album.artist,
        onClick = onClick
    )
}
