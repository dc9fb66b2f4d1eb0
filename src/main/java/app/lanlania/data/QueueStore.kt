package app.lanlania.data

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Persists the upcoming queue across app launches so the user can pick up where they left
 * off.
 */
class QueueStore(context: Context) {
    private val file = File(context.filesDir, "resume_queue.json")
    private val prefs = context.getSharedPreferences("resume", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(Track.serializer())

    /** Restore the saved queue + position, or null if nothing usable was saved. */
    fun load(): SavedQueue? = runCatching {
        // Any read or parse failure inside runCatching makes load return null, the same as a
        // missing file.
        if (!file.exists()) return@runCatching null
        val tracks = json.decodeFromString(serializer, file.readText())
        // An empty list counts as nothing saved, and it would also break the index clamp below,
        // because lastIndex is -1.
        if (tracks.isEmpty()) return@runCatching null
        // The file and the prefs are written separately, so the saved index may run past this
        // queue. With 5 tracks, an index of 7 becomes 4.
        SavedQueue(
            tracks = tracks,
            index = prefs.getInt("index", 0).coerceIn(0, tracks.lastIndex),
            positionMs = prefs.getLong("position", 0L).coerceAtLeast(0L),
            shuffle = prefs.getBoolean("shuffle", false),
            repeatMode = prefs.getInt("repeat", 0)
        )
    }.getOrNull()

    /** Save the queue contents via a temp file. Synchronous — call off the main thread. */
    fun saveTracks(tracks: List<Track>) {
        // Writing the whole list to a temp file and then renaming it keeps a crash mid-write from
        // truncating the saved queue.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(json.encodeToString(serializer, tracks))
        tmp.renameTo(file)
    }

    /** Save the playback cursor + mode. */
    fun saveState(index: Int, positionMs: Long, shuffle: Boolean, repeatMode: Int) {
        prefs.edit().apply {
            putInt("index", index)
            putLong("position", positionMs)
            putBoolean("shuffle", shuffle)
            putInt("repeat", repeatMode)
            apply()
        }
    }

    fun clear() {
        file.delete()
        prefs.edit().clear().apply()
    }
}
