/*
 * No-argument action bound to one album; invoking it asks the view model to open that album.
 */
package app.lanlania.ui

import app.lanlania.data.Album

internal class OpenAlbumAction(
    private val vm: MainViewModel,
    private val album: Album,
) : () -> Unit {
    override fun invoke() {
        vm.openAlbum(album)
    }
}
