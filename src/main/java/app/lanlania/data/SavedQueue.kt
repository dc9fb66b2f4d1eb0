package app.lanlania.data

/** A saved playback queue with its current index, position and shuffle/repeat modes. */
class SavedQueue(
    val tracks: List<Track>,
    val index: Int,
    val positionMs: Long,
    val shuffle: Boolean,
    val repeatMode: Int,
)
