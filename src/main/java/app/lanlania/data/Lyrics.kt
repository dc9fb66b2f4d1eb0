/*
 * Lyric lines together with a flag marking whether they are synced.
 */
package app.lanlania.data

class Lyrics(
    val synced: Boolean,
    val lines: List<LyricLine>,
)
