/*
 * Named callable that toggles the captured station's favorite flag through the view model.
 */
package app.lanlania.ui

import app.lanlania.data.RadioStation

internal class RadioSearchRowToggleFavorite(private val vm: MainViewModel, private val station: RadioStation) : () -> Unit {
    override fun invoke() {
        vm.toggleStationFavorite(station)
    }
}
