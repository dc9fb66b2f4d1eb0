/*
 * Holds the view model and exposes run(), which asks the view model to refresh rooms on each call.
 */
package app.lanlania.ui

internal class RefreshRoomsAction(private val vm: MainViewModel) {
    fun run() {
        vm.refreshRooms()
    }
}
