/*
 * Checks RadioBrowser's per-country cache file under cacheDir/radio. A fetched list is written
 * there and edited by hand to mark it. It is then served from the file while the directory host is
 * unreachable, both fresh and eight days old, and replaced once the directory answers again.
 */
package app.lanlania.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.lanlania.Stubs
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RadioBrowserTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val jazz = RadioGenres.first { it.name == "Jazz" }
    private val pop = RadioGenres.first { it.name == "Pop" }

    @Test fun aCountrysListIsKeptAWeekAndAnOldOneStillServesWhenTheDirectoryIsGone() = runBlocking {
        System.setProperty("lanlania.radio.hosts", Stubs.radio)
        // The genre filter runs on the country's whole list: "top 40" and "hits" are pop's other names.
        assertEquals(listOf("Accra Jazz Lounge"), RadioBrowser(app).stations(jazz, "GH").map { it.name })
        assertEquals(listOf("Kumasi Hits FM"), RadioBrowser(app).stations(pop, "GH").map { it.name })
        // Rewriting the cached file makes any later answer that came from the file, rather than
        // from the network, easy to tell apart.
        val list = File(app.cacheDir, "radio/country_gh.json")
        list.writeText(list.readText().replace("Accra Jazz Lounge", "Accra Jazz (kept)"))

        System.setProperty("lanlania.radio.hosts", "http://127.0.0.1:9")   // nobody answers there
        assertEquals(listOf("Accra Jazz (kept)"), RadioBrowser(app).stations(jazz, "GH").map { it.name })
        // Backdating the file by eight days makes it older than a week; with no directory
        // answering, it is still used.
        list.setLastModified(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000)
        assertEquals(listOf("Accra Jazz (kept)"), RadioBrowser(app).stations(jazz, "GH").map { it.name })

        System.setProperty("lanlania.radio.hosts", Stubs.radio)   // a week on, it is fetched again
        assertEquals(listOf("Accra Jazz Lounge"), RadioBrowser(app).stations(jazz, "GH").map { it.name })
    }
}
