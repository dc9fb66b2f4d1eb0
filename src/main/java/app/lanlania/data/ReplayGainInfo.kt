package app.lanlania.data

import kotlinx.serialization.Serializable

/** ReplayGain metadata. Each gain/peak field is null if absent. */
@Serializable
data class ReplayGainInfo(
    val trackGain: Double? = null,
    val albumGain: Double? = null,
    val trackPeak: Double? = null,
    val albumPeak: Double? = null,
)
