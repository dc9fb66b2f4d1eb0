/*
 * Composable search card that shows the station at index as a StationRow. Its play and favorite
 * actions are small callable classes bound to the view model and station. Those callables are
 * remembered for each vm and station pair.
 */
package app.lanlania.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.lanlania.data.RadioStation

@Composable
fun RadioStationSearchCard(
    items: List<RadioStation>,
    index: Int,
    vm: MainViewModel,
) {
    val station = items[index]
    // Not remembered, so every recomposition reads the view model's current favorite answer.
    val favorite = vm.isFavoriteStation(station.id)
    val play = remember(vm, station) { RadioSearchCardPlay(vm, station) }
    val toggleFavorite = remember(vm, station) { RadioSearchCardToggleFavorite(vm, station) }
    StationRow(
        station,
        favorite,
        play,
        toggleFavorite,
    )
}

/**
 * Named callable that starts playback of the captured station through the view model.
 */
internal class RadioSearchCardPlay(private val vm: MainViewModel, private val station: RadioStation) : () -> Unit {
    override fun invoke() {
        vm.playStation(station)
    }
}
