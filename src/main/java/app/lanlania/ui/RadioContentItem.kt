/*
 * Composable grid item that shows the station at index as a StationRow and wires its play and
 * favorite actions to the view model; an out-of-range index throws at the list lookup.
 */
package app.lanlania.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.lanlania.data.RadioStation

@Composable
fun LazyGridItemScope.RadioStationContentItem(
    items: List<RadioStation>,
    index: Int,
    vm: MainViewModel,
) {
    val station = items[index]
    // Keyed on vm and station, so the same lambda is reused across recompositions until either
    // changes.
    val play = remember(vm, station) { { vm.playStation(station) } }
    val toggleFavorite = remember(vm, station) { { vm.toggleStationFavorite(station) } }
    StationRow(
        station,
        vm.isFavoriteStation(station.id),
        play,
        toggleFavorite,
    )
}
