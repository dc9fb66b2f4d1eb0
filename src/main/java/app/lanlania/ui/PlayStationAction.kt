package app.lanlania.ui

import app.lanlania.data.RadioStation

/** Plays the station. */
private class PlayStationAction(private val vm: MainViewModel, private val station: RadioStation): () -> Unit { override fun invoke() = vm.playStation(station) }
