/*
 * Checks QuietHours.active against start and end times stored in ViewPrefs as minutes after
 * midnight. A 22:00 to 07:00 window wraps past midnight, and in every window the start time counts
 * as inside while the end time counts as outside. Equal start and end give no window at all, and
 * turning quiet hours off makes active false.
 */
package app.lanlania.player

import androidx.test.core.app.ApplicationProvider
import app.lanlania.ui.ViewPrefs
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuietHoursTest {
    @Test fun theWindowSpansMidnightAndEqualTimesAreNoWindow() {
        val prefs = ViewPrefs(ApplicationProvider.getApplicationContext())
        QuietHours.prefs = prefs
        prefs.setQuietOn(true)
        // 22 * 60 is 1320 and 7 * 60 is 420 minutes; a start later than the end is the case that
        // wraps past midnight.
        prefs.setQuietStart(22 * 60)
        prefs.setQuietEnd(7 * 60)
        val at = { h: Int, m: Int -> QuietHours.active(LocalTime.of(h, m)) }
        assertEquals(listOf(false, true, true, true, false), listOf(at(21, 59), at(22, 0), at(0, 30), at(6, 59), at(7, 0)))
        prefs.setQuietStart(13 * 60)
        prefs.setQuietEnd(15 * 60)
        assertEquals(listOf(false, true, false), listOf(at(12, 59), at(14, 0), at(15, 0)))
        prefs.setQuietEnd(13 * 60)
        assertEquals(false, at(13, 0))
        prefs.setQuietOn(false)
        assertEquals(false, at(23, 0))
    }
}
