/*
 * Keeps an in-memory network event log: each text goes to logcat and into a newest-first, capped
 * list that observers read as a StateFlow.
 */
package app.lanlania.data

import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object NetLog {
    class Entry(val time: Long, val text: String)

    /**
     * Holds a new list after each add rather than changing the old one, so every add gives
     * collectors a new value.
     */
    private val _entries = MutableStateFlow<List<Entry>>(emptyList())
    val entries: StateFlow<List<Entry>> = _entries.asStateFlow()

    fun add(text: String) {
        Log.i("LanlaniaNet", text)
        // Newest first, capped at 80 entries.
        _entries.update { (listOf(Entry(System.currentTimeMillis(), text)) + it).take(80) }
    }
}
