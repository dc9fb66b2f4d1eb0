package app.lanlania.ui

import app.lanlania.data.RadioStation

/** Toggles the station's favorite flag. */
private class ToggleFavoriteAction(private val vm: MainViewModel, private val station: RadioStation): () -> Unit { override fun invoke() = vm.toggleStationFavorite(station) }
