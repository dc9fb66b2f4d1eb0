/*
 * Starts the app's receiver mode and drives it over HTTP as a UPnP control point would. It checks
 * the published device description, the AVTransport actions and the receiver screen's own
 * controls. Every request runs through ask, because the app answers on its main thread, which must
 * keep turning while the test waits. Each test lets the app request its service through a
 * preference, builds that service with Robolectric in startRequestedService, and destroys it after
 * the test.
 */
package app.lanlania.ui

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.lanlania.Stubs
import app.lanlania.data.ServerConfig
import app.lanlania.data.SubsonicClient
import app.lanlania.player.PlaybackManager
import app.lanlania.player.ReceiverService
import app.lanlania.upnp.AvTransportClient
import app.lanlania.upnp.Renderer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ReceiverTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val base = "http://127.0.0.1:49300"
    private val controlPoint = AvTransportClient(Renderer("Phone", "$base/ctl/av", "$base/ctl/rc"))
    /**
     * Stays null when a test fails before the service is built, so stop has nothing to destroy.
     */
    private var service: ServiceController<ReceiverService>? = null

    /** Runs a control point's request while the app's main thread, which answers it, turns. */
    private fun <T> ask(block: suspend () -> T): T {
        // The request runs on an IO thread, because blocking the test's main thread would stop the
        // looper that has to produce the answer.
        val answer = CoroutineScope(Dispatchers.IO).async { block() }
        // Each pass idles queued main-thread work and then sleeps 5 ms, until the request has
        // finished.
        while (!answer.isCompleted) { ShadowLooper.idleMainLooper(); Thread.sleep(5) }
        // The answer is already complete here, so runBlocking returns at once with its value or
        // rethrows its exception.
        return runBlocking { answer.await() }
    }

    /** A SOAP action that the app's own client does not send. */
    private fun action(name: String): Int = ask {
        // A minimal SOAP envelope for instance 0 with no arguments; the action name fills both the
        // element and the SOAPACTION header.
        val body = """<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Body><u:$name xmlns:u="urn:schemas-upnp-org:service:AVTransport:1"><InstanceID>0</InstanceID></u:$name></s:Body></s:Envelope>"""
        // Only the HTTP status is returned, so the test can tell 200 for a handled action from 500
        // for a refused one.
        OkHttpClient().newCall(Request.Builder().url("$base/ctl/av")
            .header("SOAPACTION", "\"urn:schemas-upnp-org:service:AVTransport:1#$name\"")
            .post(body.toRequestBody("text/xml".toMediaType())).build()).execute().use { it.code }
    }

    /** Android starts the service that the app asked for. */
    private fun startRequestedService() {
        // Takes only the next service start the app asked for, and fails if it is some other
        // service.
        val intent = shadowOf(app).nextStartedService
        assertEquals(ReceiverService::class.java.name, intent.component!!.className)
        service = Robolectric.buildService(ReceiverService::class.java, intent).create().startCommand(0, 1)
    }

    @After fun stop() { service?.destroy() }

    @Test fun receiverModePlaysWhatAControlPointSendsAndItsScreenControlsIt() {
        ViewPrefs(app).setReceiverOn(true)
        launchLoggedIn().use {
            rule.waitFor("Ready to play")
            startRequestedService()
            // The description is read as raw text and passed as the assertion's message, so a
            // mismatch shows what was served.
            val description = ask { OkHttpClient().newCall(Request.Builder().url("$base/desc.xml").build()).execute().use { it.body.string() } }
            assertTrue(description, "<friendlyName>${ReceiverService.receiverName(app)}</friendlyName>" in description)

            val music = SubsonicClient(ServerConfig(Stubs.music, "demo", "sesame"))
            ask { controlPoint.setUri(music.streamUrl("s1"), "Sunrise in Kumasi", "Ama Mensah", "wav", null) }
            ask { controlPoint.play() }
            // Either state passes, since the receiver may still be loading the stream when asked.
            assertTrue(ask { controlPoint.transportState() } in setOf("PLAYING", "TRANSITIONING"))
            ask { controlPoint.pause() }
            rule.waitFor("Sunrise in Kumasi")
            assertEquals("PAUSED_PLAYBACK", ask { controlPoint.transportState() })
            ask { controlPoint.seek(90_000) }
            assertEquals(90_000L, ask { controlPoint.position() }.relTimeMs)
            ask { controlPoint.setVolume(40) }
            // Integer division rounds down to tens, so any reported volume from 40 to 49 passes;
            // for example, 47 / 10 * 10 = 40.
            assertEquals(40, ask { controlPoint.volume() }!! / 10 * 10)
            ask { controlPoint.setNextUri(music.streamUrl("s2"), "Market Day", "Ama Mensah", "wav", null) }
            // The client has no method for Next, so it goes as a raw action and moves playback to
            // the URI queued by setNextUri.
            assertEquals(200, action("Next"))
            rule.waitFor("Market Day")
            assertEquals("Market Day", ask { controlPoint.now() }.title)   // reported as current, as it plays
            assertEquals(500, action("Rewind"))   // an action it doesn't have is refused
            ask { controlPoint.stop() }
            assertEquals("STOPPED", ask { controlPoint.transportState() })

            // After the stop, the screen's Play button must start the local player.
            rule.onNodeWithContentDescription("Play").performClick()   // the receiver screen's own controls
            rule.waitUntil(5_000) { PlaybackManager.localPlayer.playWhenReady }
            rule.onNodeWithContentDescription("Leave receiver mode").performClick()
            rule.onNodeWithText("Leave").performClick()
            // Leaving is confirmed in a dialog; once no "Ready to play" text remains, the receiver
            // preference must read off.
            rule.waitUntil(5_000) { rule.onAllNodesWithText("Ready to play").fetchSemanticsNodes().isEmpty() }
            assertEquals(false, ViewPrefs(app).receiverOn())
        }
    }

    @Test fun alwaysFindableKeepsTheReceiverRunningInTheLibraryAndANewNameIsAnnounced() {
        ViewPrefs(app).setReceiverAlways(true)
        launchLoggedIn().use { scenario ->
            rule.waitFor("Gold Coast Mornings")
            startRequestedService()
            lateinit var model: MainViewModel
            scenario.onActivity { model = ViewModelProvider(it)[MainViewModel::class.java] }
            // The rename goes through the view model, and both the served description and the
            // service state must then carry the new name.
            rule.runOnIdle { model.renameReceiver("Kitchen Phone") }
            val description = ask { OkHttpClient().newCall(Request.Builder().url("$base/desc.xml").build()).execute().use { it.body.string() } }
            assertTrue(description, "<friendlyName>Kitchen Phone</friendlyName>" in description)
            assertEquals("Kitchen Phone", ReceiverService.state.value.name)
        }
    }
}
