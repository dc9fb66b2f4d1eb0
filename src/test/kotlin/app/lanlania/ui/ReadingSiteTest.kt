package app.lanlania.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.lanlania.Stubs
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ReadingSiteTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun anAudioCategoryInTheChosenLanguageListsInOrderAndPlays() {
        Stubs.readingSite
        ViewPrefs(ApplicationProvider.getApplicationContext()).setJwLanguage("E")
        launchLoggedIn().use {
            rule.waitFor("Gold Coast Mornings")
            rule.onNodeWithText("JW.ORG").performClick()
            rule.waitFor("Kids")
            rule.onNodeWithText("Kids", substring = true).performClick()
            rule.waitFor("Counting the Stars")
            // Only what has audio; in the order of the numbers in their keys (checked on the queue).
            assertEquals(0, rule.onAllNodesWithText("A Song Without Audio", substring = true).fetchSemanticsNodes().size)
            rule.onNodeWithText("Good Morning Song", substring = true).performClick()
            rule.until("playing") { it.currentMediaItem?.mediaId == "jw:pub-kids_E_01_AUDIO" && it.duration > 0 }
            assertEquals("jw:pub-kids_E_02_AUDIO", rule.player { it.getMediaItemAt(it.currentMediaItemIndex + 1).mediaId })
        }
    }
}
