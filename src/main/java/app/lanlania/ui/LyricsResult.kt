/*
 * The states of a lyrics lookup: found, none, or loading.
 */
package app.lanlania.ui

import app.lanlania.data.Lyrics

sealed interface LyricsResult {
    class Found(val lyrics: Lyrics) : LyricsResult
    data object None : LyricsResult
    data object Loading : LyricsResult
}
