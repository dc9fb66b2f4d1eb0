package app.lanlania.data

import android.content.Context
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** The stations the user starred, newest first, kept in preferences. */
class RadioFavorites(context: Context) {
    private val prefs = context.getSharedPreferences("radio", Context.MODE_PRIVATE)
    private val serializer = ListSerializer(RadioStation.serializer())

    fun load(): List<RadioStation> = runCatching {
        Json.decodeFromString(serializer, prefs.getString("favorites", null) ?: return emptyList())
    }.getOrDefault(emptyList())

    fun isFavorite(id: String): Boolean = load().any { it.id == id }

    /** Stars the station, or unstars it when it was starred; returns whether it is starred now. */
    fun toggle(station: RadioStation): Boolean {
        val current = load()
        val starred = current.none { it.id == station.id }
        val next = if (starred) listOf(station) + current else current.filterNot { it.id == station.id }
        prefs.edit().putString("favorites", Json.encodeToString(serializer, next)).apply()
        return starred
    }
}
