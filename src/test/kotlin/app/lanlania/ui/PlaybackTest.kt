/*
 * Plays songs through the UI and checks the player's resulting state. Each test launches logged in
 * and starts an album song with playFromAlbum. It then presses mini-player, now-playing, queue or
 * sleep-timer controls, and polls the player with until() or reads it with player(). Buttons are
 * found by content descriptions that change with state, for example Pause and Play, or the three
 * repeat labels.
 */
package app.lanlania.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import app.lanlania.player.PlaybackManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PlaybackTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * These three are short forms of the rule's extension functions, so test bodies read as steps.
     */
    private fun <T> player(read: (Player) -> T): T = rule.player(read)
    private fun until(what: String, check: (Player) -> Boolean) = rule.until(what, check)
    private fun playAlbum(title: String, song: String) = rule.playFromAlbum(title, song)

    @Test fun streamsAtTheChosenQualityAndTheMiniPlayerControlsPlayback() {
        val prefs = ViewPrefs(ApplicationProvider.getApplicationContext())
        // Both variants of the stream quality are set to Medium before launch, so either one that
        // the app picks gives the same URL.
        prefs.setStreamQuality(true, StreamQuality.Medium)
        prefs.setStreamQuality(false, StreamQuality.Medium)
        launchLoggedIn().use {
            playAlbum("Gold Coast Mornings", "Market Day")
            val uri = player { it.currentMediaItem!!.localConfiguration!!.uri.toString() }
            // Medium is expected to give format=mp3 and maxBitRate=192 for id s2. The URI is
            // passed as the message, so a failure shows it.
            assertTrue(uri, "format=mp3" in uri && "maxBitRate=192" in uri && "id=s2" in uri)
            rule.onNodeWithContentDescription("Pause").performClick()
            until("paused") { !it.playWhenReady }
            rule.onNodeWithContentDescription("Play").performClick()
            until("playing") { it.playWhenReady }
            rule.onNodeWithContentDescription("Next song").performClick()
            until("next") { it.currentMediaItem?.mediaId == "s3" }
            rule.waitFor("Palm Wine")
        }
    }

    @Test fun nowPlayingSeeksStepsShufflesAndRepeats() {
        launchLoggedIn().use {
            playAlbum("Gold Coast Mornings", "Sunrise in Kumasi")
            rule.onAllNodesWithText("Sunrise in Kumasi").onLast().performClick()   // the mini player
            // The now-playing screen is known to be open once its repeat button is present.
            rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("Repeat is off").fetchSemanticsNodes().isNotEmpty() }
            // The seek bar is the node that has a SetProgress action. Setting 3 000 is checked
            // below as a position of at least 3 000 ms.
            rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(3_000f) }
            until("seeked") { it.currentPosition >= 3_000 }
            rule.onNodeWithContentDescription("Pause").performClick()   // steps from the start of a song
            rule.onNodeWithContentDescription("Next song").performClick()
            until("next") { it.currentMediaItem?.mediaId == "s2" }
            // From s2, going back is expected to reach s1 and not restart s2.
            rule.onNodeWithContentDescription("Previous song").performClick()
            until("previous") { it.currentMediaItem?.mediaId == "s1" }
            rule.onNodeWithContentDescription("Shuffle is off").performClick()
            until("shuffle") { it.shuffleModeEnabled }
            rule.onNodeWithContentDescription("Repeat is off").performClick()
            // Repeat cycles from off to the queue and then to one song, so two taps are needed to
            // reach REPEAT_MODE_ONE.
            rule.onNodeWithContentDescription("Repeating the queue").performClick()
            until("repeat one") { it.repeatMode == Player.REPEAT_MODE_ONE }
            rule.onNodeWithContentDescription("Repeating this song").assertExists()
        }
    }

    @Test fun theQueuePlaysRemovesMovesAndClears() {
        launchLoggedIn().use {
            playAlbum("Gold Coast Mornings", "Sunrise in Kumasi")
            rule.onAllNodesWithText("Sunrise in Kumasi").onLast().performClick()
            rule.onNodeWithContentDescription("Queue").performClick()
            rule.waitFor("3 songs")
            rule.runOnIdle { PlaybackManager.localPlayer.pause() }   // Robolectric's audio output would race through the songs
            // The last song, dragged by its handle over the two above it, moves to the top.
            rule.onAllNodesWithContentDescription("Drag to reorder", useUnmergedTree = true).onLast().performTouchInput {
                // Twenty moves of 20 px lift the last row by 400 px, which must carry it above
                // both rows over it.
                down(center); repeat(20) { moveBy(Offset(0f, -20f)) }; up()
            }
            until("dragged") { it.queueIds() == listOf("s3", "s1", "s2") }
            rule.onAllNodesWithText("Palm Wine").onLast().performClick()
            until("third") { it.currentMediaItem?.mediaId == "s3" }
            // After the move the queue is s3, s1, s2, so removing the last row drops s2.
            rule.onAllNodesWithContentDescription("Remove from queue").onLast().performClick()
            rule.waitFor("2 songs")
            until("removed") { it.queueIds() == listOf("s3", "s1") }
            rule.onNodeWithText("Clear").performClick()
            // Clear must empty the player itself and not only the list on screen.
            until("cleared") { it.mediaItemCount == 0 }
        }
    }

    @Test fun sleepTimerStopsAtTheEndOfTheSongAndCanBeCancelled() {
        launchLoggedIn().use {
            playAlbum("Field Recordings", "Night Insects")   // a 20 s song
            rule.onAllNodesWithText("Night Insects").onLast().performClick()
            rule.onNodeWithText("Sleep timer").performClick()
            // The timer label is shown, and tapping it offers to cancel.
            rule.onNodeWithText("In 15 minutes").performClick()
            rule.waitFor("Sleep in 15 min")
            rule.onNodeWithText("Sleep in 15 min").performClick()
            rule.onNodeWithText("Cancel the timer").performClick()
            rule.waitFor("Sleep timer")
            rule.onNodeWithText("Sleep timer").performClick()
            rule.onNodeWithText("At the end of this song").performClick()
            // The player has to stop on its own while s8 is still current, which means at the end
            // of this 20 s song and not after it.
            rule.waitUntil(30_000) { advance(1); player { !it.playWhenReady } }
            assertEquals("s8", player { it.currentMediaItem?.mediaId })
        }
    }
}
