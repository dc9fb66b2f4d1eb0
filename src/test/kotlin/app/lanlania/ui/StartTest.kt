/*
 * Starts the real main activity with no saved login and walks through its first-run login form.
 * One test checks that the server's rejection text appears. The other goes on through setup to the
 * library and opens an album.
 */
package app.lanlania.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.lanlania.MainActivity
import app.lanlania.Stubs
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Polls for up to 15 s until some node's text contains the given string, and fails the test
     * otherwise.
     */
    private fun waitFor(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun logIn(password: String) {
        waitFor("Welcome")
        rule.onNodeWithText("Continue").assertIsNotEnabled()
        // The three editable fields are filled by their order on screen: the server address from
        // Stubs.music, then the user name, then the password.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(Stubs.music)
        fields[1].performTextInput("demo")
        fields[2].performTextInput(password)
        rule.onNodeWithText("Continue").performClick()
    }

    @Test fun wrongPasswordShowsTheServersError() {
        logIn("nope")
        waitFor("Wrong username or password")
    }

    @Test fun loginReachesTheLibraryAndOpensAnAlbum() {
        logIn("sesame")
        waitFor("Finish")
        rule.onNodeWithText("Finish").performClick()
        waitFor("Gold Coast Mornings")
        rule.onNodeWithText("Gold Coast Mornings").performClick()
        waitFor("Market Day")
    }
}
