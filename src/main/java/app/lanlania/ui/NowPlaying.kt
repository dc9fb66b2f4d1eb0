package app.lanlania.ui

/**
 * Trailing fields have defaults, so callers can pass only the track fields.
 */
data class NowPlaying(
	val mediaId: String,
	val title: String,
	val artist: String,
	val artworkUrl: String?,
	val isPlaying: Boolean,
	val durationMs: Long,
	val shuffleOn: Boolean = false,
	val repeatMode: Int = 0,
	// True while the current playback is live.
	val live: Boolean = false,
	// True when the current song was chosen by someone else.
	val byOthers: Boolean = false,
)
