/*
 * Calls sheets.songActions with a SongTarget for the track, as a no-argument action.
 */
package app.lanlania.ui

import app.lanlania.data.Track

internal class ShowSongActions(private val sheets: SheetActions, private val track: Track): () -> Unit { override fun invoke() = sheets.songActions(SongTarget(track)) }
