package app.lanlania.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.lanlania.data.Artist

/** Artist row in the search results; tapping opens the artist page. */
@Composable
internal fun searchArtistItem(items: List<Artist>, i: Int, vm: MainViewModel) {
    val artist = items[i]
    // Falls back to the cached artist cover when the artist has none of its own
    val coverUrl = vm.coverUrl(artist.coverArt ?: vm.artistCovers[artist.id], 200)
    // Keyed on vm and the artist instance, so tapping always opens the artist now shown in
    // this row.
    val onOpen = remember(vm, artist) { { vm.open(Detail.ArtistPage(artist)) } }
    // Artist rows pass no duration and no more action, and are never marked as current.
    ResultRow(coverUrl, artist.name, artist.summary, onOpen, null, false, null, true)
}
