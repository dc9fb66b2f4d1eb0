/*
 * Tests the radio screens against a station directory server and the music server. It covers
 * browsing by country and genre, searching by name, playing and starring stations, the cached
 * station lists, and the music server's own station. clicks() reads a station's click count back
 * from the directory's search JSON, which confirms that the app reported playing it. Played
 * stations appear in the player under ids that start with "radio:".
 */
package app.lanlania.ui

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import androidx.compose.ui.test.performScrollToNode
import app.lanlania.Stubs
import app.lanlania.player.PlaybackManager
import java.net.URL
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RadioTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Returns the first clickcount in the directory's name search. The !! fails the test if
     * nothing matches.
     */
    private fun clicks(name: String) =
        Regex("\"clickcount\": (\\d+)").find(URL("${Stubs.radio}/json/stations/search?name=$name").readText())!!.groupValues[1].toInt()

    @Test fun aGenreInTheChosenCountryPlaysAStationCountsTheClickAndStarsIt() {
        // Read before the app launches, for its side effect.
        Stubs.radio
        launchLoggedIn().use {
            rule.waitFor("Gold Coast Mornings")
            rule.onNodeWithText("Radio").performClick()
            rule.waitFor("Your stations")
            rule.onNodeWithText("Country").performClick()
            rule.waitFor("Worldwide")
            // The country picker is the scrollable node that contains Worldwide. It is scrolled
            // until Ghana is composed, since a lazy list holds only rows near the screen.
            rule.onNode(hasScrollToIndexAction().and(hasAnyDescendant(hasText("Worldwide")))).performScrollToNode(hasText("Ghana"))
            rule.onNodeWithText("Ghana").performClick()
            // The picker closes once a country is chosen.
            rule.waitUntil(5_000) { rule.onAllNodesWithText("Worldwide").fetchSemanticsNodes().isEmpty() }
            rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Jazz"))
            rule.onNodeWithText("Jazz").performClick()
            rule.waitFor("Accra Jazz Lounge")
            // Ghana's other jazz stations only stream HLS or have no name.
            assertEquals(0, rule.onAllNodesWithText("Cape Coast Live").fetchSemanticsNodes().size)
            assertEquals(0, rule.onAllNodesWithText("Lagos Jazz Radio").fetchSemanticsNodes().size)
            // The count is taken before the tap, so the click can be checked as an increase of
            // exactly one.
            val before = clicks("Accra")
            rule.onNodeWithText("Accra Jazz Lounge").performClick()
            rule.until("the station plays") { it.currentMediaItem?.mediaId == "radio:st-accra-jazz" }
            // The stream's now-playing title, which comes with its bytes as the player's clock moves on.
            rule.waitUntil("title shown", 15_000) { Thread.sleep(50); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); rule.onAllNodesWithText("Late Set – Kofi Blue").fetchSemanticsNodes().isNotEmpty() }
            // Polled, since the click is reported to the directory in the background.
            rule.waitUntil("click counted", 10_000) { clicks("Accra") == before + 1 }
            rule.onNodeWithContentDescription("Add to your stations").performClick()
            rule.onNodeWithContentDescription("Back").performClick()
            rule.waitFor("1 station")
            rule.onNodeWithText("Your stations").performClick()
            // Exactly one remove button means exactly one starred station.
            rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Remove from your stations").fetchSemanticsNodes().size == 1 }
            rule.onAllNodesWithText("Accra Jazz Lounge").onFirst().assertExists()

            // The station lists are cached under the app's cache directory in a "radio" folder.
            val lists = File(ApplicationProvider.getApplicationContext<Application>().cacheDir, "radio")
            assertEquals(true, lists.list()!!.isNotEmpty())   // Ghana's list is kept
            rule.onNodeWithContentDescription("Back").performClick()
            rule.onNodeWithContentDescription("Settings").performClick()
            // Scrolled into view first, since the entry may sit below the visible part of the
            // settings page.
            rule.onNodeWithText("Clear the radio lists").performScrollTo().performClick()
            rule.waitUntil("cleared", 5_000) { lists.list()!!.isEmpty() }
        }
    }

    @Test fun stationsAreSearchedByNameWithTheChosenCountrysFirst() {
        Stubs.radio
        // With Nigeria chosen, Lagos must come first, although Accra would come first
        // alphabetically.
        ViewPrefs(ApplicationProvider.getApplicationContext()).setRadioCountry("NG")
        launchLoggedIn().use {
            rule.waitFor("Gold Coast Mornings")
            rule.onNodeWithText("Radio").performClick()
            rule.waitFor("Your stations")
            rule.onNode(hasSetTextAction()).performTextInput("jazz")
            rule.waitFor("Accra Jazz Lounge")
            // The search field is excluded so its own text can't count as a result. Each remaining
            // node's first text is taken, in the order the nodes are returned.
            val names = rule.onAllNodes(hasText("Jazz", substring = true).and(hasSetTextAction().not())).fetchSemanticsNodes()
                .map { it.config.getOrNull(SemanticsProperties.Text)!!.first().text }
            assertEquals(listOf("Lagos Jazz Radio", "Accra Jazz Lounge"), names)
            rule.onNodeWithText("Lagos Jazz Radio").performClick()
            rule.until("the station plays") { it.currentMediaItem?.mediaId == "radio:st-lagos-jazz" }
        }
    }

    @Test fun theMusicServersOwnStationIsListedAndPlays() {
        Stubs.radio
        launchLoggedIn().use {
            rule.waitFor("Gold Coast Mornings")
            rule.onNodeWithText("Radio").performClick()
            // The music server's station is reached by scrolling the stations list to it.
            rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Lan Radio"))
            rule.onNodeWithText("Lan Radio").performClick()
            // Set to play (Robolectric's audio output may run through its minute of sound at once).
            rule.until("the station plays") { it.currentMediaItem?.mediaId == "radio:nd-r1" && it.playWhenReady }
        }
    }
}
