package app.lanlania.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One station as the radio directory's JSON lists it. */
@Serializable
data class RadioBrowserStation(
    val stationuuid: String = "",
    val name: String = "",
    @SerialName("url_resolved") val urlResolved: String = "",
    val countrycode: String = "",
    val country: String = "",
    val codec: String = "",
    val bitrate: Int = 0,
    val favicon: String = "",
    val tags: String = "",
    val hls: Int = 0,
)
