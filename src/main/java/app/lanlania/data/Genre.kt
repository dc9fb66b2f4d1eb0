/*
 * Serializable genre record whose defaults let decoding succeed when fields are absent.
 */
package app.lanlania.data

import kotlinx.serialization.Serializable

@Serializable
data class Genre(
    val members: List<String> = emptyList(),
    val untagged: Boolean = false,
    val value: String = "",
    val songCount: Int = 0,
    val albumCount: Int = 0,
)
