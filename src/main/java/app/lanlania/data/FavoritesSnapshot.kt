/*
 * Bundles favourite albums and songs into one serializable value.
 */
package app.lanlania.data

import kotlinx.serialization.Serializable

/**
 * Both lists are required because neither has a default.
 */
@Serializable
class FavoritesSnapshot(val albums: List<Album>, val songs: List<Track>)
