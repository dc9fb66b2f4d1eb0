/*
 * Checks RendererXml's H:MM:SS time parsing and formatting.
 */
package app.lanlania.upnp

import org.junit.Assert.assertEquals
import org.junit.Test

class RendererXmlTest {
    @Test fun seekTimesTakeFractionsAndAnythingElseIsTheStart() {
        // 1 h + 2 min + 3.5 s = 3,600,000 + 120,000 + 3,500 ms.
        assertEquals(3_723_500L, RendererXml.parseTime("1:02:03.5"))
        assertEquals(90_000L, RendererXml.parseTime(" 0:01:30 "))
        assertEquals(listOf(0L, 0L, 0L), listOf("1:30", "a:01:30", "").map(RendererXml::parseTime))
        // Formatting drops the milliseconds rather than rounding them.
        assertEquals("1:02:03", RendererXml.formatTime(3_723_999L))
    }
}
