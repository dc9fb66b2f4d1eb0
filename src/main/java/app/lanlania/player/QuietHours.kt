package app.lanlania.player

import app.lanlania.ui.ViewPrefs
import java.time.LocalTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Formats minutes since midnight as HH:MM. */
fun formatMinutes(minutes: Int): String = String.format("%02d:%02d", minutes / 60, minutes % 60)

/**
 * The quiet-hours rule, and whether it is blocking playback right now.
 */
object QuietHours {
    lateinit var prefs: ViewPrefs

    /** A "listen anyway" window, in epoch milliseconds; 0 means no override. */
    @Volatile private var overrideUntil = 0L

    /** True while playback is blocked. */
    private val _blocked = MutableStateFlow(false)
    val blocked: StateFlow<Boolean> = _blocked.asStateFlow()

    fun active(now: LocalTime = LocalTime.now()): Boolean {
        // Before prefs is assigned the rule counts as off rather than throwing.
        if (!::prefs.isInitialized || !prefs.quietOn()) return false
        // An override suspends the rule entirely, not just the block.
        if (System.currentTimeMillis() < overrideUntil) return false
        // Minutes since midnight, e.g. 22:30 is 1350, the same unit as start and end.
        val minutes = now.hour * 60 + now.minute
        val start = prefs.quietStart()
        val end = prefs.quietEnd()
        // Equal start and end mean an empty window, never a full day. With start 1320 and end 420,
        // 23:30 and 06:59 are quiet but 07:00 is not.
        if (start == end) return false
        // A start after the end means the quiet period spans midnight.
        return if (start < end) minutes in start until end else minutes >= start || minutes < end
    }

    // Unlike active(), this reads prefs directly and throws if it was never assigned.
    fun describe(): String =
        "${formatMinutes(prefs.quietStart())} to ${formatMinutes(prefs.quietEnd())}"

    fun block() { _blocked.value = true }
    fun dismiss() { _blocked.value = false }

    /** Let listening go ahead for the given period, ignoring the saved times. */
    fun allowFor(millis: Long) {
        // Counted from now, replacing any override still running rather than extending it.
        overrideUntil = System.currentTimeMillis() + millis
        _blocked.value = false
    }
}
