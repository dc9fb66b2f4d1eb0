/*
 * No-argument action bound to one playlist; invoking it opens a Detail.PlaylistPage for that
 * playlist through the view model.
 */
package app.lanlania.ui

import app.lanlania.data.Playlist

internal class OpenPlaylistAction(
    private val vm: MainViewModel,
    private val playlist: Playlist,
) : () -> Unit {
    override fun invoke() {
        vm.open(Detail.PlaylistPage(playlist))
    }
}
