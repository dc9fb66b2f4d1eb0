/*
 * Checks that the play queue and position survive an app restart, and that the loudness gain, fade
 * and equalizer settings reach the player. Each test starts the app through launchLoggedIn, and
 * its use block closes that activity at the end. The empty compose rule attaches to whatever
 * composition that activity shows. The play helper starts a song and backs out to the library. The
 * settings helper opens the settings sheet, clicks each given label in turn and closes the sheet.
 */
package app.lanlania.ui

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import app.lanlania.player.EqPreset
import app.lanlania.player.EqualizerFx
import app.lanlania.player.PlaybackManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SoundAndResumeTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun <T> player(read: (Player) -> T): T = rule.player(read)

    private fun play(album: String, song: String) {
        rule.playFromAlbum(album, song)
        rule.onNodeWithContentDescription("Back").performClick()
    }

    private fun settings(vararg clicks: String) {
        rule.onNodeWithContentDescription("Settings").performClick()
        // performScrollTo brings a row that lies off screen into view, so that the click can reach
        // it.
        clicks.forEach { rule.onNodeWithText(it).performScrollTo().performClick() }
        rule.onNodeWithContentDescription("Close settings").performClick()
    }

    @Test fun theQueueAndPositionComeBackAfterARestart() {
        launchLoggedIn().use {
            play("Gold Coast Mornings", "Market Day")
            // On the idle main thread, pause and then seek to the second queue item (index 1) at
            // 2.5 s; this is the spot the restart must bring back.
            rule.runOnIdle { PlaybackManager.player.value!!.run { pause(); seekTo(1, 2_500) } }
            advance(6)   // the app saves the queue every five seconds
        }
        launchLoggedIn().use {   // a new process: an empty player, then the saved queue
            rule.waitFor("Market Day")
            assertEquals(listOf("s1", "s2", "s3"), player { it.queueIds() })
            assertEquals(1, player { it.currentMediaItemIndex })
            // Checks that the restore does not start the song over from zero.
            assertTrue(player { it.currentPosition } >= 2_500)
            assertFalse(player { it.playWhenReady })
        }
    }

    @Test fun loudnessFadesAndTheEqualizerActOnThePlayer() {
        launchLoggedIn().use {
            settings("Loudness", "Each song")
            play("Gold Coast Mornings", "Sunrise in Kumasi")   // track gain -6.5 dB
            advance(1)
            // 10^(-6.5/20) ≈ 0.473, which is the -6.5 dB track gain as a linear volume.
            assertEquals(0.473f, PlaybackManager.localPlayer.volume, 0.01f)
            rule.runOnIdle { PlaybackManager.localPlayer.pause(); PlaybackManager.localPlayer.seekTo(0, 3_000) }
            settings("Fade", "5 s")   // 3 s into the song: 3/5 of the gain
            // 0.473 × 0.6 ≈ 0.284, checked to within 0.02.
            assertEquals(0.473f * 0.6f, PlaybackManager.localPlayer.volume, 0.02f)
            settings("Equalizer", "Equalizer off")
            // Clicking the row labelled "Equalizer off" turns the equalizer on, both in the live
            // effect and in the saved view prefs.
            assertTrue(EqualizerFx.state.value.on)
            assertTrue(ViewPrefs(ApplicationProvider.getApplicationContext<Application>()).eqOn())
        }
    }
}



