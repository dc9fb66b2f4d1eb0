/*
 * Drives a UPnP renderer stub from the app as its control point. It covers choosing the renderer
 * in the outputs sheet, finding a remembered one again, playback commands and volume in both
 * directions. It also covers falling back to the phone when the renderer stops answering, quiet
 * hours, and the Snapcast rooms on the renderer's host. Results are checked by asking the renderer
 * itself through renderer(), while settle and untilRenderer give both the app's clock and the
 * stubs' real-time answers room to move between checks. Most tests begin with chooseStreamer,
 * which sets the quiet-hours preference before the stub is touched and then picks the streamer.
 */
package app.lanlania.ui

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import app.lanlania.Stubs
import app.lanlania.data.LoginStore
import app.lanlania.player.PlaybackManager
import app.lanlania.player.UpnpPlayer
import app.lanlania.upnp.AvTransportClient
import app.lanlania.upnp.Renderer
import app.lanlania.upnp.RendererNow
import app.lanlania.upnp.SnapcastRooms
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RendererTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val streamer = "Living Room Streamer"

    /** What the renderer stand-in says it is doing, asked as any control point would. */
    private fun renderer(): RendererNow = runBlocking { AvTransportClient(PlaybackManager.renderer.value!!).now() }

    /** A second of the app's time, and a moment of the stand-ins' (which answer in real time). */
    private fun settle() { Thread.sleep(200); advance(1) }

    /**
     * Re-checks for up to 20 seconds and settles before each query, so the renderer has time to
     * act on the app's last command.
     */
    private fun untilRenderer(what: String, check: (RendererNow) -> Boolean) =
        rule.waitUntil(what, 20_000) { settle(); check(renderer()) }

    /** Quiet hours are on from 21:00 to 07:00 unless switched off. */
    private fun chooseStreamer(quiet: Boolean = false) {
        ViewPrefs(ApplicationProvider.getApplicationContext()).setQuietOn(quiet)
        // Read only so that the stub is running before the app looks for outputs.
        Stubs.renderer
        rule.waitFor("Gold Coast Mornings")
        pick(streamer)
    }

    private fun pick(output: String) {
        // The Outputs button shows only once the library has loaded, so the test waits for it
        // before clicking.
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Outputs").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Outputs").performClick()
        rule.waitFor(output)
        settle()   // the sheet has opened
        rule.onNodeWithText(output).performClick()
        // Done once the active player matches the choice: a UpnpPlayer for the streamer, any other
        // player for another output such as "This phone".
        rule.waitUntil(15_000) { (PlaybackManager.player.value is UpnpPlayer) == (output == streamer) }
    }

    @Test fun theOutputSheetFindsTheRendererAndARememberedOneIsFoundAgainAtStart() {
        launchLoggedIn().use {
            chooseStreamer()
            assertEquals("${Stubs.renderer}/ctl/av", PlaybackManager.renderer.value!!.avTransportControlUrl)
            rule.onNodeWithContentDescription("Outputs").performClick()
            rule.waitFor("Look again")
            settle()   // the sheet has opened
            // Look again runs discovery anew, and the streamer must appear again before the switch
            // back to the phone brings back the local ExoPlayer.
            rule.onNodeWithText("Look again").performScrollTo().performClick()   // below the rooms, when there are any
            rule.waitFor(streamer)
            rule.onNodeWithText("This phone").performScrollTo().performClick()
            rule.waitUntil(15_000) { PlaybackManager.player.value is ExoPlayer }
        }
        // The renderer moved since it was chosen: the start finds it at its new address.
        val saved = Renderer(streamer, "http://127.0.0.1:9/ctl/av", null, "uuid:5e1f0c2a-7d3b-4c1e-9a4f-2b6d8e0c1a77")
        // The saved output keeps the streamer's name and id but has an address other than the
        // stub's, so the second launch passes only once it has found the renderer at the stub's
        // address.
        LoginStore(ApplicationProvider.getApplicationContext<Application>()).saveOutput(saved)
        launchLoggedIn().use {
            rule.waitUntil(20_000) { settle(); PlaybackManager.renderer.value?.avTransportControlUrl == "${Stubs.renderer}/ctl/av" }
        }
    }

    @Test fun playsPausesStepsAndSeeksOnTheRenderer() {
        launchLoggedIn().use {
            chooseStreamer()
            rule.playFromAlbum("Gold Coast Mornings", "Sunrise in Kumasi")
            // Track URIs carry the song's id, so "id=s1" tells which song the renderer was given.
            untilRenderer("playing s1") { it.state == "PLAYING" && "id=s1" in it.trackUri.orEmpty() }
            assertEquals("Sunrise in Kumasi", renderer().title)
            rule.onNodeWithContentDescription("Pause").performClick()
            untilRenderer("paused") { it.state == "PAUSED_PLAYBACK" }
            rule.onNodeWithContentDescription("Play").performClick()
            untilRenderer("playing again") { it.state == "PLAYING" }
            rule.onNodeWithContentDescription("Next song").performClick()
            untilRenderer("next") { "id=s2" in it.trackUri.orEmpty() }
            rule.waitFor("Market Day")
            // Seeks to item 1 of the album's queue, Market Day, at two minutes; first the
            // renderer's position and then the app's must reach it.
            rule.runOnIdle { PlaybackManager.player.value!!.seekTo(1, 120_000) }
            untilRenderer("seeked") { it.relTimeMs >= 120_000 }
            rule.until("the position shows") { it.currentPosition >= 120_000 }
            // Previous this far into a song starts it again; from its start, it goes back a song.
            rule.runOnIdle { PlaybackManager.player.value!!.seekToPrevious() }
            // Still on s2 with the position back under a minute shows a restart rather than a step
            // back.
            untilRenderer("rewound") { it.relTimeMs < 60_000 && "id=s2" in it.trackUri.orEmpty() }
            // Unlike seekToPrevious, this always moves back a song, whatever the position.
            rule.runOnIdle { PlaybackManager.player.value!!.seekToPreviousMediaItem() }
            untilRenderer("previous") { "id=s1" in it.trackUri.orEmpty() }
        }
    }

    @Test fun aQueuePausedOnThePhoneAndCarriedOverGivesWayToANewOneThatTakesSeeks() {
        launchLoggedIn().use {
            ViewPrefs(ApplicationProvider.getApplicationContext()).setQuietOn(false)
            rule.playFromAlbum("Gold Coast Mornings", "Sunrise in Kumasi")
            // The queue starts on the phone and is paused before the switch, so the renderer takes
            // it over without playing it.
            rule.runOnIdle { PlaybackManager.localPlayer.pause() }
            val base = Stubs.renderer
            rule.runOnIdle { PlaybackManager.selectRenderer(Renderer(streamer, "$base/ctl/av", "$base/ctl/rc")) }
            // The renderer player reports a load pending for the carried-over queue; playing from
            // the album must then replace that queue, play s2 and accept a seek.
            rule.waitUntil(5_000) { (PlaybackManager.player.value as UpnpPlayer).isLoadPending }
            rule.playFromAlbum("Gold Coast Mornings", "Market Day")
            untilRenderer("playing s2") { it.state == "PLAYING" && "id=s2" in it.trackUri.orEmpty() }
            rule.runOnIdle { PlaybackManager.player.value!!.seekTo(120_000) }
            untilRenderer("seeked") { it.relTimeMs >= 120_000 }
        }
    }

    @Test fun theAppSetsTheRendererVolumeAndFollowsChangesMadeOnIt() {
        launchLoggedIn().use {
            chooseStreamer()
            // A second client on the same renderer plays the part of another app that changes it
            // behind this app's back.
            val otherApp = AvTransportClient(PlaybackManager.renderer.value!!)
            runBlocking { otherApp.stop() }
            rule.onNodeWithContentDescription("Outputs").performClick()
            // The streamer's volume control appears in the sheet once it has opened.
            rule.waitFor("Volume on $streamer")
            rule.runOnIdle { PlaybackManager.player.value!!.setDeviceVolume(55, 0) }
            rule.waitUntil("set", 15_000) { settle(); runBlocking { otherApp.volume() } == 55 }
            runBlocking { otherApp.setVolume(20) }
            // Up to 30 seconds are allowed for a change made on the renderer itself to show up in
            // the app's player.
            rule.waitUntil("followed", 30_000) { settle(); rule.player { it.deviceVolume } == 20 }
        }
    }

    @Test fun whenTheRendererStopsAnsweringThePhonePlaysOn() {
        // A renderer process of its own, whose handle lets the test kill it in the middle of
        // playback.
        val (port, process) = Stubs.start("renderer.py", "0")
        val base = "http://127.0.0.1:$port"
        ViewPrefs(ApplicationProvider.getApplicationContext()).setQuietOn(false)
        launchLoggedIn().use {
            rule.waitFor("Gold Coast Mornings")
            rule.runOnIdle { PlaybackManager.selectRenderer(Renderer("Porch Speaker", "$base/ctl/av", "$base/ctl/rc")) }
            rule.playFromAlbum("Gold Coast Mornings", "Sunrise in Kumasi")
            // Killed after playback has started, so the next command the app sends gets no answer.
            process.destroy()
            process.waitFor()
            rule.onNodeWithContentDescription("Next song").performClick()
            // The failed Next must move playback back to the local ExoPlayer and say why on
            // screen.
            rule.waitUntil("on the phone", 20_000) { settle(); PlaybackManager.player.value is ExoPlayer }
            rule.waitFor("Porch Speaker didn't answer, so this is playing on this phone.")
            // All three album songs are carried over to the phone and keep playing.
            rule.until("playing here") { it.playWhenReady && it.mediaItemCount == 3 }
        }
    }

    @Test fun inQuietHoursAStartOnTheRendererIsHeldAndTheDialogOffersAWayOn() {
        val prefs = ViewPrefs(ApplicationProvider.getApplicationContext())
        // Minutes since midnight; for example, 14:05 gives 845.
        val now = LocalTime.now().let { it.hour * 60 + it.minute }
        // Adding 1380 and wrapping at 1440 takes off an hour without going negative: at 00:30 (30)
        // the start becomes 1410, which is 23:30.
        prefs.setQuietStart((now + 1380) % 1440)   // from an hour ago
        // At 23:30 (1410) this wraps to 30, which is 00:30, so the window always surrounds the
        // present moment, running across midnight when needed.
        prefs.setQuietEnd((now + 60) % 1440)        // to an hour from now
        launchLoggedIn().use {
            chooseStreamer(quiet = true)
            rule.playFromAlbum("Gold Coast Mornings", "Palm Wine")
            rule.waitFor("The house has rules")
            // While the dialog holds playback, the renderer must not have been given s3.
            assertTrue("id=s3" !in renderer().trackUri.orEmpty())
            rule.onNodeWithText("Cancel").performClick()
            rule.waitUntil(5_000) { rule.onAllNodesWithText("The house has rules").fetchSemanticsNodes().isEmpty() }
            // Cancel only closed the dialog, so pressing Play brings it back.
            rule.onNodeWithContentDescription("Play").performClick()
            rule.waitFor("The house has rules")
            val livingRoom = PlaybackManager.renderer.value!!
            rule.onNodeWithText("Play on this phone").performClick()
            rule.until("on the phone") { it is ExoPlayer && it.playWhenReady && it.currentMediaItem?.mediaId == "s3" }
            // Selecting the streamer again while s3 plays on the phone must raise the dialog once
            // more.
            rule.runOnIdle { PlaybackManager.selectRenderer(livingRoom) }
            rule.waitFor("The house has rules")
            // The one-hour override lets s3 start on the renderer.
            rule.onNodeWithText("Play on the streamer anyway (1 hour)").performClick()
            untilRenderer("playing anyway") { it.state == "PLAYING" && "id=s3" in it.trackUri.orEmpty() }
        }
    }

    @Test fun roomsOnTheRenderersHostAreListedSwitchedAndSet() {
        Stubs.snapcast
        launchLoggedIn().use {
            chooseStreamer()
            rule.onNodeWithContentDescription("Outputs").performClick()
            rule.waitFor("Kitchen")
            // A room with no name of its own is listed under its host's name.
            rule.onNodeWithText("porch-pi").assertExists()       // no name: its host's
            rule.onNodeWithText("Attic").assertExists()
            rule.onAllNodesWithText("Not connected").onFirst().assertExists()   // the attic
            val rooms = SnapcastRooms()
            // Reads Kitchen from the Snapcast server on each call, so the waits below see the
            // server's state rather than the screen's.
            fun kitchen() = runBlocking { rooms.rooms(PlaybackManager.renderer.value!!) }!!.first { it.name == "Kitchen" }
            // Moves the slider to 80 through its SetProgress action, as a drag would.
            rule.onNodeWithContentDescription("Volume in Kitchen")
                .performSemanticsAction(SemanticsActions.SetProgress) { it(80f) }
            rule.waitUntil("volume set", 15_000) { kitchen().volume == 80 }
            rule.onNodeWithContentDescription("Kitchen plays along").performClick()
            // The "plays along" switch must turn the Kitchen room off on the server.
            rule.waitUntil("switched off", 15_000) { !kitchen().on }
        }
    }
}
