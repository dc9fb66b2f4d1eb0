/*
 * Serializable bundle of genres, untagged albums, and string-keyed maps of album lists and cover
 * strings.
 */
package app.lanlania.data

import kotlinx.serialization.Serializable

@Serializable
class GenresSnapshot(
    val genres: List<Genre>,
    val untagged: List<Album>,
    val albums: Map<String, List<Album>> = emptyMap(),
    val covers: Map<String, String> = emptyMap(),
)
