/*
 * Function object that passes a volume value straight to MainViewModel.changeVolume and holds no
 * state of its own.
 */
package app.lanlania.ui

internal class ChangeVolumeRef(private val vm: MainViewModel) : (Int) -> Unit {
    override fun invoke(volume: Int) {
        vm.changeVolume(volume)
    }
}
