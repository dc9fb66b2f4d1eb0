/*
 * Function object that passes a room, its index and the enabled flag unchanged to
 * MainViewModel.changeRoom.
 */
package app.lanlania.ui

import app.lanlania.upnp.Room

internal class ChangeRoomRef(private val vm: MainViewModel) : (Room, Int, Boolean) -> Unit {
    override fun invoke(room: Room, index: Int, enabled: Boolean) {
        vm.changeRoom(room, index, enabled)
    }
}
