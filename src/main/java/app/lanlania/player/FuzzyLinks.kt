/*
 * Keeps user-declared artist pairs in a StateFlow, loaded once from a JSON array in the "fuzzy"
 * preferences file and rewritten in full on each change. Call init before any other call, because
 * save needs prefs. add and remove compare pairs in both orders through sameAs, so a pair and its
 * reverse count as one link. linkedTo returns only direct partners.
 */
package app.lanlania.player

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * User-declared fuzzy artist links, keyed by artist id and name, kept in
 * shared preferences.
 */
object FuzzyLinks {
    private lateinit var prefs: SharedPreferences
    private val _links = MutableStateFlow<List<FuzzyLink>>(emptyList())
    val links: StateFlow<List<FuzzyLink>> = _links.asStateFlow()

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("fuzzy", Context.MODE_PRIVATE)
        // Malformed JSON or a missing name discards the whole saved list, while missing ids are
        // tolerated through optString.
        _links.value = runCatching {
            val arr = JSONArray(prefs.getString("links", "[]"))
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                FuzzyLink(ArtistRef(o.optString("aId"), o.getString("aName")),
                    ArtistRef(o.optString("bId"), o.getString("bName")))
            }
        }.getOrDefault(emptyList())
    }

    private fun save(list: List<FuzzyLink>) {
        // The flow updates at once, and apply() writes the preferences asynchronously.
        _links.value = list
        val arr = JSONArray()
        list.forEach { l ->
            arr.put(JSONObject()
                .put("aId", l.a.id).put("aName", l.a.name)
                .put("bId", l.b.id).put("bName", l.b.name))
        }
        prefs.edit().putString("links", arr.toString()).apply()
    }

    fun add(a: ArtistRef, b: ArtistRef) {
        // Linking an artist to itself is ignored.
        if (sameAs(a, b)) return
        // A pair already stored in either orientation is not added again.
        if (_links.value.any { (sameAs(it.a, a) && sameAs(it.b, b)) ||
                (sameAs(it.a, b) && sameAs(it.b, a)) }) return
        save(_links.value + FuzzyLink(a, b))
    }

    fun remove(a: ArtistRef, b: ArtistRef) {
        // Drops every entry matching the pair in either orientation, and still rewrites the stored
        // list when nothing matched.
        save(_links.value.filterNot {
            (sameAs(it.a, a) && sameAs(it.b, b)) ||
                (sameAs(it.a, b) && sameAs(it.b, a))
        })
    }

    /** Every artist a given one is directly linked to, either direction. */
    fun linkedTo(artist: ArtistRef): List<ArtistRef> =
        _links.value.mapNotNull {
            when {
                sameAs(it.a, artist) -> it.b
                sameAs(it.b, artist) -> it.a
                else -> null
            }
        }
}
