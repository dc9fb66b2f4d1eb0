package app.lanlania.player

/** What the on-screen toggle needs to show: whether the speaker is playing along, its status,
 *  and which server it is following. */
data class RoomSpeakerState(
    val running: Boolean = false,
    val status: String = "",
    val server: String? = null,
)
