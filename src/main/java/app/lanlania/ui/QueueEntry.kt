package app.lanlania.ui

// One row of the play queue.

data class QueueEntry(
	val key: String,
	val mediaId: String,
	val title: String,
	val artist: String,
	val artworkUrl: String?,
)
