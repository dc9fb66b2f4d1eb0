/*
 * Calls vm.playSongs with the given songs and start index as a no-argument action.
 */
package app.lanlania.ui

import app.lanlania.data.Track

internal class PlaySongsAction(private val vm: MainViewModel, private val songs: List<Track>, private val index: Int): () -> Unit { override fun invoke() = vm.playSongs(songs, index) }
