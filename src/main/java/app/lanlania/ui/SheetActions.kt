/*
 * Bundles callbacks for one song target, for adding tracks to a playlist, and for a titled track
 * collection.
 */
package app.lanlania.ui

import app.lanlania.data.Track

class SheetActions(
    val songActions: (SongTarget) -> Unit,
    val addToPlaylist: (List<Track>) -> Unit,
    val collectionActions: (title: String, tracks: List<Track>) -> Unit,
)
