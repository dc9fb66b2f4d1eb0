package app.lanlania.player

/**
 * What the "Play from other devices" receiver is doing. The service owns the
 * server; the UI only observes.
 */
data class ReceiverState(
    val running: Boolean = false,
    /** Advertised name; "" while stopped. */
    val name: String = "",
    /** Address the server listens on, when running. */
    val address: String? = null,
    /** Why it cannot start (e.g. not on Wi-Fi). */
    val error: String? = null,
)
