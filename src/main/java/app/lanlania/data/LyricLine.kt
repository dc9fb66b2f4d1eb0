/*
 * One serializable lyric line, whose start time in milliseconds may be null.
 */
package app.lanlania.data

import kotlinx.serialization.Serializable

@Serializable
class LyricLine(val startMs: Long?, val text: String)
