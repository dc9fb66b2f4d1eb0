package app.lanlania.data

import kotlinx.serialization.Serializable

/** A radio station from Navidrome. */
@Serializable
data class NavidromeStation(val id: String, val name: String = "", val streamUrl: String = "")
