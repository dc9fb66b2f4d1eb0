package app.lanlania.data

/** One weekly item: its tracks, text and the position to start playback at. */
class WeeklyItem(
    val heading: String,
    val tracks: List<Track>,
    val text: List<String>,
    val spoken: List<String> = text,
    val startPositionMs: Long = 0L,
)
