/*
 * Holds a track, optionally paired with a playlist and an index in it; both default to null.
 */
package app.lanlania.ui

import app.lanlania.data.Playlist
import app.lanlania.data.Track

data class SongTarget(val track: Track, val playlist: Playlist? = null, val indexInPlaylist: Int? = null)
