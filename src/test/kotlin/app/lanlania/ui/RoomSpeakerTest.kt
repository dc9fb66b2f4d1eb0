/*
 * Turns the room speaker on and checks it against the Snapcast stub as a client. The speaker
 * connects to a remembered server, shows its status in settings, syncs its clock and opens an
 * audio track, replacing one that dies. It also follows volume and mute set from the server's
 * side, and stops on an ACTION_STOP intent. Private fields of the service and its SnapPlayer are
 * read by reflection, because the checks need the player's gain, its track and the clock's state.
 */
package app.lanlania.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.AudioTrack
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.test.core.app.ApplicationProvider
import app.lanlania.Stubs
import app.lanlania.player.RoomSpeakerService
import app.lanlania.snapcast.SnapPlayer
import app.lanlania.snapcast.TimeSync
import app.lanlania.upnp.Renderer
import app.lanlania.upnp.SnapcastRooms
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RoomSpeakerTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun theRoomSpeakerPlaysTheServersStreamFollowsItsVolumeAndStopsFromItsNotification() {
        Stubs.snapcast
        // The server that the room speaker found last time, on this machine.
        app.getSharedPreferences("room_speaker", Context.MODE_PRIVATE).edit().putString("server", "127.0.0.1").commit()
        ViewPrefs(app).setRoomSpeaker(true)
        launchLoggedIn().use {
            rule.waitFor("Gold Coast Mornings")
            val intent = shadowOf(app).nextStartedService
            assertEquals(RoomSpeakerService::class.java.name, intent.component!!.className)
            // Built from the start request the app made, as Android would build it.
            val service = Robolectric.buildService(RoomSpeakerService::class.java, intent).create().startCommand(0, 1)
            val player = RoomSpeakerService::class.java.getDeclaredField("player").apply { isAccessible = true }
                .get(service.get()) as SnapPlayer
            // Read anew on each call, as the service changes the gain while the test waits.
            fun gain() = SnapPlayer::class.java.getDeclaredField("gain").apply { isAccessible = true }.getFloat(player)
            rule.waitUntil("connected", 20_000) { Thread.sleep(100); RoomSpeakerService.state.value.status == "Connected to 127.0.0.1" }
            rule.onNodeWithContentDescription("Settings").performClick()   // the room speaker's status shows with its row
            // The settings row shows the connection status and the remembered server together.
            rule.onNodeWithText("Connected to 127.0.0.1 · Server: 127.0.0.1").performScrollTo().assertExists()
            rule.onNodeWithContentDescription("Close settings").performScrollTo().performClick()
            // The clock is synced and the stream has opened the audio output (which Robolectric's
            // shadow consumes at once, so timing can't be heard here).
            val sync = RoomSpeakerService::class.java.getDeclaredField("sync").apply { isAccessible = true }.get(service.get()) as TimeSync
            fun track() = SnapPlayer::class.java.getDeclaredField("track").apply { isAccessible = true }.get(player)
            // Idling the main looper on each pass lets work posted by the service run.
            rule.waitUntil("streaming", 20_000) { Thread.sleep(100); ShadowLooper.idleMainLooper(); sync.ready && track() != null }
            // An audio track that dies (its output gone) is let go and a new one opened.
            val dead = track() as AudioTrack
            // Releasing the track from outside acts as an audio output that has gone away.
            dead.release()
            // The identity comparison means only a newly opened track passes.
            rule.waitUntil("reopened", 10_000) { Thread.sleep(50); track().let { it != null && it !== dead } }

            // The server's control turns this phone's room down and mutes it.
            val rooms = SnapcastRooms()
            // Rooms are found on the renderer's host, here this machine, and the phone's own room
            // is the one whose id matches the service's client id.
            val here = Renderer("Snapcast host", "http://127.0.0.1:1/ctl/av", null)
            val phone = runBlocking { rooms.rooms(here) }!!.single { it.id == RoomSpeakerService.clientId(app) }
            assertTrue(runBlocking { rooms.set(here, phone, 50, true) })
            // Volume 50 with the flag true reaches the player as a gain of 0.125.
            rule.waitUntil("volume followed", 10_000) { Thread.sleep(50); gain() == 0.125f }
            assertTrue(runBlocking { rooms.set(here, phone, 50, false) })
            // With the same volume but the flag false, the gain falls to 0.
            rule.waitUntil("mute followed", 10_000) { Thread.sleep(50); gain() == 0f }

            service.withIntent(Intent(app, RoomSpeakerService::class.java).setAction(RoomSpeakerService.ACTION_STOP)).startCommand(0, 2)
            // Stopping must also switch the room speaker preference off.
            rule.waitUntil("switched off", 5_000) { !ViewPrefs(app).roomSpeaker() && !RoomSpeakerService.stopped.value }
            service.destroy()
        }
    }
}
