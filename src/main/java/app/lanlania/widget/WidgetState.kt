package app.lanlania.widget

/** A snapshot of what the widget should show. */
internal data class WidgetState(
    val title: String,
    val subtitle: String,
    val artworkUrl: String?,
    val isPlaying: Boolean, val hasMedia: Boolean,
    val live: Boolean,
)
