package app.lanlania.upnp

/**
 * One playback room. [id] is the logical device id.
 */
data class Room(val id: String, val name: String, val online: Boolean, val volume: Int, val on: Boolean)
