package app.lanlania.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.lanlania.data.Playlist

/** Playlist row in the search results; tapping plays the playlist. */
@Composable
internal fun searchPlaylistItem(items: List<Playlist>, i: Int, vm: MainViewModel) {
    val playlist = items[i]
    // Click handler is cached and rebuilt only when vm or playlist changes
    val onClick = remember(vm, playlist) { { vm.playPlaylist(playlist) } }
    ResultRow(
        coverUrl = vm.coverUrl(
            playlist.coverArt,
            200
        ),
        title = playlist.name,
        subtitle = playlist.songCount.toString() + " song" + (if (playlist.songCount == 1) "" else "s"),
        onClick = onClick
    )
}
