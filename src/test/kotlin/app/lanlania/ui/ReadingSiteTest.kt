package app.lanlania.ui

import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.test.espresso.Espresso
import androidx.test.core.app.ApplicationProvider
import app.lanlania.Stubs
import app.lanlania.data.BibleBookmark
import app.lanlania.data.Track
import app.lanlania.data.WeeklyItem
import app.lanlania.player.PlaybackManager
import app.lanlania.player.Reader
import app.lanlania.player.ReaderService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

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
            rule.runOnIdle { PlaybackManager.localPlayer.pause() }   // Robolectric's audio output would race through the songs
            rule.until("playing") { it.currentMediaItem?.mediaId == "jw:pub-kids_E_01_AUDIO" && it.duration > 0 }
            assertEquals("jw:pub-kids_E_02_AUDIO", rule.player { it.getMediaItemAt(it.currentMediaItemIndex + 1).mediaId })
            assertEquals(false to Player.REPEAT_MODE_OFF, rule.player { it.shuffleModeEnabled to it.repeatMode })
            // A category marked "Mixed, on repeat" plays shuffled, repeating all.
            Espresso.pressBack()
            rule.onNodeWithText("Original songs", substring = true).performClick()
            rule.waitFor("Walk in Peace")
            rule.onNodeWithText("Walk in Peace", substring = true).performClick()
            rule.until("playing mixed") { it.currentMediaItem?.mediaId?.startsWith("jw:pub-osg") == true }
            assertEquals(true to Player.REPEAT_MODE_ALL, rule.player { it.shuffleModeEnabled to it.repeatMode })
        }
    }

    // The readings' loaders stop at the literals left empty in JwReadings, so these two tests start
    // from the item a loader hands the view model.
    @Test fun aReadingsTextIsReadAloudParagraphByParagraphAndPausesAndStopsFromItsNotification() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val text = listOf("Wednesday, December 16", "Sing a new song.—Ps. 96:1.", "Music lifts the heart.")
        val spoken = listOf("Wednesday, December 16", "Sing a new song. Psalms chapter 96, verse 1.", "Music lifts the heart.")
        launchLoggedIn().use { scenario ->
            rule.waitFor("Gold Coast Mornings")
            scenario.onActivity { ViewModelProvider(it)[MainViewModel::class.java].showReading(WeeklyItem("Daily text", emptyList(), text, spoken)) }
            rule.waitFor("Music lifts the heart.")
            rule.onNodeWithText("Read aloud").performClick()
            rule.onNodeWithText("Pause").assertExists()
            val service = Robolectric.buildService(ReaderService::class.java, shadowOf(app).nextStartedService).create()
            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
            // Taps a button of the notification; the voice's progress stays queued until the test runs it.
            fun tap(action: Int) {
                val intent = shadowOf(notifications.allNotifications.single().actions[action].actionIntent).savedIntent
                service.get().onStartCommand(intent, 0, 2)
            }
            // Paused from the notification before the phone's voice is ready: nothing is spoken.
            tap(0)
            rule.waitForIdle()
            assertEquals("Paused", notifications.allNotifications.single().extras.getString("android.text"))
            val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
            shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
            assertTrue(shadowOf(tts).spokenTextList.isEmpty())
            // Played from the notification: each paragraph is spoken in its version for speech.
            tap(0)
            assertEquals(spoken, shadowOf(tts).spokenTextList)
            // The highlight follows the paragraph that the voice has started.
            val looper = shadowOf(Looper.getMainLooper())
            for (step in 0 until 500) { if (Reader.state.value.index == 1) break; looper.runOneTask() }
            assertEquals(1, Reader.state.value.index)
            assertTrue(Reader.state.value.speaking)
            // Stopped from the notification: the reading ends, and so do the service and its notification.
            tap(1)
            rule.waitForIdle()
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
            assertTrue(notifications.allNotifications.isEmpty())
            rule.onNodeWithText("Read aloud").assertExists()
        }
    }

    @Test fun bibleChaptersPlayFromWhereTheyWereLeftAndLeavingOneMarksThePlace() {
        val site = Stubs.readingSite
        val app = ApplicationProvider.getApplicationContext<Application>()
        val chapters = (2..3).map { c ->
            Track("jw:nwt_1_${c}_E", "Genesis $c", "Bible", "Genesis", c, 60, streamUrl = "$site/audio/pub-drama_E_01_AUDIO")
        }
        launchLoggedIn().use { scenario ->
            rule.waitFor("Gold Coast Mornings")
            // Paused at once, as the player here takes a whole recording in an instant.
            scenario.onActivity {
                ViewModelProvider(it)[MainViewModel::class.java].showReading(WeeklyItem("Continue with Genesis 2", chapters, emptyList(), startPositionMs = 42_000))
                PlaybackManager.player.value!!.pause()
            }
            rule.until("Genesis 2 loaded") { it.currentMediaItem?.mediaId == "jw:nwt_1_2_E" && it.duration > 0 }
            assertEquals(42_000L, rule.player { it.currentPosition })
            advance(6)
            val place = BibleBookmark(app).load()!!
            assertEquals(Triple(1, 2, 42_000L), Triple(place.book, place.chapter, place.positionMs))
        }
    }

    @Test fun aReadingThatCannotLoadSaysWhyAndPlaysNothing() {
        Stubs.readingSite
        launchLoggedIn().use {
            rule.waitFor("Gold Coast Mornings")
            rule.onNodeWithText("JW.ORG").performClick()
            rule.waitFor("Read the Bible")
            rule.onNodeWithText("Read the Bible", substring = true).performClick()
            rule.waitFor("Read the Bible didn't load: HTTP 404")
            assertNull(rule.player { it.currentMediaItem })
        }
    }
}
