package app.lanlania.data

/** A saved playback queue with its current index, position and shuffle/repeat modes. */
class SavedQueue(
    val tracks: List<Track>,
    val index: Int,
    val positionMs: Long,
    val shuffle: Boolean,
    val repeatMode: Int,
) {
    val queueIds: List<String> get() = tracks.map { it.id }
    val currentIndex: Int get() = index
}
