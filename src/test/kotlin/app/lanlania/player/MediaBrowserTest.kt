/*
 * Tests PlaybackService through media3 MediaBrowser controllers, the way other apps reach it. It
 * covers browsing and search, paging, a car taking over from a renderer, widget commands, playing
 * and then resuming for an outside controller, and radio by genre and country. Each test binds a
 * Robolectric-built service by hand and pumps the main looper while it waits, since session
 * replies and player changes are delivered there. stopService destroys the service after each
 * test, and launchLoggedIn provides a logged-in app for the duration of its block.
 */
package app.lanlania.player

import android.app.Application
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import androidx.media3.common.MediaItem
import app.lanlania.Stubs
import app.lanlania.upnp.Renderer
import app.lanlania.ui.ViewPrefs
import app.lanlania.ui.advance
import app.lanlania.ui.freshProcess
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import app.lanlania.ui.launchLoggedIn
import app.lanlania.ui.queueIds
import com.google.common.util.concurrent.ListenableFuture
import app.lanlania.widget.sendToSession
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MediaBrowserTest {
    /**
     * Checks the future up to 500 times, idling the main looper and sleeping 10 ms between tries.
     * That gives roughly five seconds at most before it fails.
     */
    private fun <T> ListenableFuture<T>.answer(): T {
        repeat(500) { if (isDone) return get(); ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        error("no answer from the session")
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * One controller per test instance: bindService creates the service and stopService destroys
     * it.
     */
    private val service = Robolectric.buildService(PlaybackService::class.java)

    /** Starts PlaybackService as Android does when a controller binds to it. */
    private fun bindService(): ComponentName {
        val component = ComponentName(app, PlaybackService::class.java)
        // Registers the created service's binder for this component, so any controller that binds
        // to the component receives that binder.
        shadowOf(app).setComponentNameAndServiceForBindService(component,
            service.create().get().onBind(Intent(MediaLibraryService.SERVICE_INTERFACE)))
        return component
    }

    @After fun stopService() { service.destroy() }

    @Test fun aControllerBrowsesAndSearchesTheLibraryThroughTheService() {
        launchLoggedIn().use {
            val component = bindService()
            val browser = MediaBrowser.Builder(app, SessionToken(app, component)).buildAsync().answer()

            // The root's children are the tabs; only these four titles are required, so extra tabs
            // would still pass.
            val root = browser.getLibraryRoot(null).answer().value!!
            val tabs = browser.getChildren(root.mediaId, 0, 20, null).answer().value!!.map { it.mediaMetadata.title.toString() }
            assertTrue(tabs.toString(), tabs.containsAll(listOf("Albums", "Artists", "Playlists", "Radio")))
            val albums = browser.getChildren("albums", 0, 20, null).answer().value!!
            assertTrue(albums.any { it.mediaMetadata.title == "Gold Coast Mornings" })

            browser.search("blue", null).answer()
            val found = browser.getSearchResult("blue", 0, 10, null).answer().value!!.map { it.mediaMetadata.title.toString() }
            // The expected order puts the song Blue Hour before the albums Blue Hours and Night
            // Drive.
            assertEquals(listOf("Blue Hour", "Blue Hours", "Night Drive"), found)

            browser.release()
        }
    }

    @Test fun pagesGiveEachPlaylistAndEachOfAnArtistsAlbumsOnce() {
        launchLoggedIn().use {
            val browser = MediaBrowser.Builder(app, SessionToken(app, bindService())).buildAsync().answer()
            // Reads pages 0, 1 and 2 with two items per page. Three items give sizes 2, 1 and 0,
            // and counting distinct ids shows that no item repeats across pages.
            fun paged(parent: String) = (0..2).map { page -> browser.getChildren(parent, page, 2, null).answer().value!!.map { it.mediaId } }
            val playlists = paged("playlists")   // the favourite songs row and the two playlists
            assertEquals(listOf(2, 1, 0), playlists.map { it.size })
            assertEquals(3, playlists.flatten().distinct().size)
            val albums = paged("artist:ar3")   // The Harmattan's three albums
            assertEquals(listOf(2, 1, 0), albums.map { it.size })
            assertEquals(3, albums.flatten().distinct().size)
            browser.release()
        }
    }

    @Test fun aCarConnectingCarriesTheRenderersQueueOverToThePhone() {
        ViewPrefs(app).setQuietOn(false)
        // The wrapped context reports a different package name, so the session sees the controller
        // as coming from another app.
        val car = object : ContextWrapper(app) { override fun getPackageName() = "com.google.android.projection.gearhead" }
        launchLoggedIn().use {
            val component = bindService()
            PlaybackManager.selectRenderer(Renderer("Living Room Streamer", "${Stubs.renderer}/ctl/av", "${Stubs.renderer}/ctl/rc"))
            // Plays the album's songs starting at index 1, so s2 is the current song.
            PlaybackManager.play(runBlocking { PlaybackManager.ensureClient()!!.tracks("al1") }, 1)
            // Polls up to 300 times until the current player holds all three songs, before the car
            // connects.
            repeat(300) { if (PlaybackManager.player.value?.mediaItemCount != 3) { ShadowLooper.idleMainLooper(); Thread.sleep(10) } }
            MediaBrowser.Builder(car, SessionToken(app, component)).buildAsync().answer().release()
            val player = PlaybackManager.player.value!!
            // After the car connects, the current player is the local one, with the same queue and
            // the same current song.
            assertTrue(player === PlaybackManager.localPlayer)
            assertEquals(listOf("s1", "s2", "s3"), player.queueIds())
            assertEquals("s2", player.currentMediaItem?.mediaId)
        }
    }

    @Test fun theWidgetsButtonsReachThePlayerThroughTheSession() {
        launchLoggedIn().use {
            bindService()
            val songs = runBlocking { PlaybackManager.ensureClient()!!.tracks("al1") }
            PlaybackManager.play(songs, 0)
            PlaybackManager.localPlayer.pause()   // Robolectric's audio output would race through the songs
            fun widget(command: (androidx.media3.session.MediaController) -> Unit) {
                // sendToSession runs on PlaybackManager.scope; the loop advances the main looper
                // 50 ms at a time, for up to 100 rounds, until the job completes.
                val job = PlaybackManager.scope.launch { sendToSession(app, command) }
                repeat(100) { if (job.isCompleted) return; ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); Thread.sleep(5) }
                error("the widget's command did not finish")
            }
            widget { it.seekToNext() }            // NextAction
            assertEquals("s2", PlaybackManager.localPlayer.currentMediaItem?.mediaId)
            widget { if (it.playWhenReady) it.pause() else it.play() }   // TogglePlayAction
            // The player was paused earlier, so the toggle sets playWhenReady to true.
            assertEquals(true, PlaybackManager.localPlayer.playWhenReady)
        }
    }

    @Test fun anOutsideControllerPlaysAChosenAlbumAndResumesTheLastQueueAfterARestart() {
        val car = object : ContextWrapper(app) { override fun getPackageName() = "com.example.carplayer" }
        launchLoggedIn().use {
            val browser = MediaBrowser.Builder(car, SessionToken(app, bindService())).buildAsync().answer()
            // The media id album:al2 asks the service to load that album; the looper is then
            // pumped until the queue fills.
            browser.setMediaItem(MediaItem.Builder().setMediaId("album:al2").build())
            browser.prepare()
            ShadowLooper.idleMainLooper()
            val player = PlaybackManager.localPlayer
            repeat(200) { if (player.mediaItemCount == 0) { ShadowLooper.idleMainLooper(); Thread.sleep(10) } }
            assertEquals(listOf("s4", "s5"), player.queueIds())
            // The first item's URI carries the song id as its id parameter.
            assertTrue("id=s4" in player.getMediaItemAt(0).localConfiguration!!.uri.toString())
            advance(6)   // the queue is saved every five seconds
            browser.release()
        }
        // Everything below runs outside launchLoggedIn, after freshProcess, against a new service
        // instance bound to the same component.
        service.destroy()
        freshProcess(app)   // a restart: nothing is loaded until a controller asks to play
        val restarted = Robolectric.buildService(PlaybackService::class.java)
        val component = ComponentName(app, PlaybackService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(component,
            restarted.create().get().onBind(Intent(MediaLibraryService.SERVICE_INTERFACE)))
        val browser = MediaBrowser.Builder(car, SessionToken(app, component)).buildAsync().answer()
        // A plain play with no item set restores the saved queue, starting at s4 and playing.
        browser.play()
        val player = PlaybackManager.localPlayer
        repeat(300) { if (player.mediaItemCount == 0) { ShadowLooper.idleMainLooper(); Thread.sleep(10) } }
        assertEquals("s4", player.currentMediaItem?.mediaId)
        assertTrue(player.playWhenReady)
        browser.release()
        restarted.destroy()
    }

    @Test fun aControllerListsAGenresStationsInTheChosenCountryAndPlaysOne() {
        // Reading Stubs.radio starts the directory and sets lanlania.radio.hosts before the
        // service needs it.
        Stubs.radio
        ViewPrefs(app).setRadioCountry("GH")
        val car = object : ContextWrapper(app) { override fun getPackageName() = "com.example.carplayer" }
        launchLoggedIn().use {
            val browser = MediaBrowser.Builder(car, SessionToken(app, bindService())).buildAsync().answer()
            val genres = browser.getChildren("radio", 0, 100, null).answer().value!!.map { it.mediaId }
            assertTrue(genres.toString(), "genre:Jazz" in genres)
            // Ghana's jazz: the HLS-only station and the one without a name are left out.
            val jazz = browser.getChildren("genre:Jazz", 0, 100, null).answer().value!!
            assertEquals(listOf("Accra Jazz Lounge"), jazz.map { it.mediaMetadata.title.toString() })
            browser.setMediaItem(MediaItem.Builder().setMediaId(jazz.single().mediaId).build())
            browser.prepare()
            browser.play()
            val player = PlaybackManager.localPlayer
            // Waits until the stream's live title appears, which shows the station really started
            // playing.
            repeat(300) { if (PlaybackManager.liveTitle.value == null) { ShadowLooper.idleMainLooper(); Thread.sleep(10) } }
            assertEquals("radio:st-accra-jazz", player.currentMediaItem?.mediaId)
            assertEquals("Late Set – Kofi Blue", PlaybackManager.liveTitle.value)   // the stream's ICY title
            browser.release()
        }
    }
}
