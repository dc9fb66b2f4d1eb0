/*
 * Renders track row i with number i + 1, flagged as current when its id equals currentId.
 */
package app.lanlania.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.lanlania.data.Track

/**
 * The play callback is keyed on songs and i, so items and songs must share indices.
 */
private class TrackListItem(private val items: List<Track>, private val currentId: String?, private val vm: MainViewModel, private val songs: List<Track>, private val sheets: SheetActions) { @Composable operator fun invoke(scope: LazyItemScope, i: Int) { val track = items[i]; TrackRow(track, i + 1, track.id == currentId, remember(vm, songs, i) { PlaySongsAction(vm, songs, i) }, remember(sheets, track) { ShowSongActions(sheets, track) }) } }
