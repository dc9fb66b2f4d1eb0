/*
 * Wraps vm as a no-argument callback that calls toggleRoomSpeaker when invoked.
 */
package app.lanlania.ui

internal class RoomSpeakerToggle(val vm: MainViewModel) : () -> Unit {
    override fun invoke(): Unit = vm.toggleRoomSpeaker()
}
