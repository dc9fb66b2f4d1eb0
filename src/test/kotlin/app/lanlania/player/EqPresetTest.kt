package app.lanlania.player

import org.junit.Assert.assertEquals
import org.junit.Test

class EqPresetTest {
    @Test fun presetCurvesSpreadOverTheBandsInMillibelsWithinTheRange() {
        val tenBands = EqState(available = true, levels = List(10) { 0 }, minLevel = -500, maxLevel = 500)
        // Bass boost 6, 4, 0, 0, 0 dB over ten bands: the first band takes 6 dB, clamped to 5 dB.
        val levels = EqPreset.Bass.levelsFor(tenBands)
        assertEquals(500, levels.first())
        assertEquals(0, levels.last())
        assertEquals(List(10) { 0 }, EqPreset.Flat.levelsFor(tenBands))
        assertEquals(EqPreset.Bass, tenBands.copy(levels = levels).preset)
    }
}
