package app.lanlania.snapcast

import org.junit.Assert.assertEquals
import org.junit.Test

class TimeSyncTest {
    @Test fun theOffsetIsTheMedianOfHalvedLegsAndIsTrustedFromFiveSamples() {
        val sync = TimeSync()
        // Offsets of 5000 µs seen through symmetric and lopsided delays, and one wild sample.
        listOf(5300L to -4700L, 5100L to -4900L, 9000L to -1000L, 5200L to -4800L).forEach { (up, down) -> sync.add(up, down) }
        assertEquals(false, sync.ready)
        sync.add(900_000L, -100_000L)
        assertEquals(true, sync.ready)
        assertEquals(5000L, sync.diffUs)
        sync.reset()
        assertEquals(false, sync.ready)
    }
}
