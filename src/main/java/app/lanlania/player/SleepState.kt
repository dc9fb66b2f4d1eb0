package app.lanlania.player

/** What's active on the sleep timer, if anything. */
data class SleepState(
    /** When a timed sleep fires (epoch millis), or null if no timed sleep is set. */
    val endsAtMs: Long? = null,
    /** Stop at the end of the current song. */
    val endOfSong: Boolean = false,
) {
    /**
     * True when either a timed sleep or end-of-song is set.
     */
    val active: Boolean
        get() = endsAtMs != null || endOfSong
}
