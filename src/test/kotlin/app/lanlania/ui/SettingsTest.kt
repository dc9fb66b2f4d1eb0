/*
 * Checks the settings page. It covers choices that survive a relaunch and drive quiet hours, the
 * page drawn fully over the library, and the cache and radio-list sizes and their clearing. It
 * also covers the VPN guard, which asks for a permission and restarts a WireGuard tunnel when the
 * server can't be reached. pick and openSettings give the tests a shared way in, and the VPN test
 * feeds permission results and network changes to the app by hand.
 */
package app.lanlania.ui

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import app.lanlania.data.NetworkWatcher
import app.lanlania.data.ServerConfig
import app.lanlania.data.SubsonicClient
import app.lanlania.data.VpnGuard
import app.lanlania.player.PlaybackManager
import app.lanlania.player.QuietHours
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun pick(setting: String, choice: String) {
        rule.onNodeWithText(setting).performScrollTo().performClick()
        // The last node with the choice's text is taken, since the row being changed may already
        // show that same text and the menu's entry is expected to be the last match.
        rule.onAllNodesWithText(choice).onLast().performScrollTo().performClick()
    }

    private fun openSettings() {
        // The settings button is clicked only once the library's "Albums" shows.
        rule.waitFor("Albums")
        rule.onNodeWithContentDescription("Settings").performClick()
    }

    @Test fun choicesAreKeptAcrossRestartsAndActedOn() {
        launchLoggedIn().use {
            openSettings()
            pick("Theme", "Dark")
            pick("Quality on Wi-Fi", StreamQuality.Low.label)
            // Quiet hours from 22:00 to 07:00 are chosen here and checked through QuietHours at
            // the end.
            pick("Starts", "22:00")
            pick("Ends", "07:00")
            pick("Language", "French")
        }
        // A second launch reads back what the first one saved.
        launchLoggedIn().use {
            openSettings()
            rule.waitFor("Dark")
            rule.onNodeWithText("22:00").assertExists()
            rule.onNodeWithText("French").assertExists()
        }
        val prefs = ViewPrefs(app)
        // The quality is checked through the stored preference rather than on screen.
        assertEquals(StreamQuality.Low, prefs.streamQuality(onWifi = true))
        // Quiet hours from 22:00 to 07:00 run across midnight.
        assertTrue(QuietHours.active(LocalTime.of(23, 30)) && QuietHours.active(LocalTime.of(6, 59)))
        // The end is not included, so 07:00 itself is outside, as is noon.
        assertFalse(QuietHours.active(LocalTime.of(7, 0)) || QuietHours.active(LocalTime.of(12, 0)))
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theSettingsPageHidesTheLibraryBehindIt() {
        nativeGraphicsFirst()
        launchLoggedIn().use { scenario ->
            rule.waitFor("Gold Coast Mornings")
            rule.waitForIdle()
            // The middle of the album's cover, above its title.
            val cell = rule.onNodeWithText("Gold Coast Mornings").fetchSemanticsNode().boundsInRoot
            // x is the cell's centre, and y is half the cell's width below its top, the centre of
            // a square cover at the top of the cell: a cell at top 100 that is 180 wide gives y =
            // 190.
            val x = cell.center.x.toInt(); val y = (cell.top + cell.width / 2).toInt()
            fun shown(): Int {
                var pixel = 0
                scenario.onActivity { a ->
                    val view = a.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    // Draws the whole window into a bitmap and reads that one pixel.
                    view.draw(Canvas(bitmap)); pixel = bitmap.getPixel(x, y)
                }
                return pixel
            }
            val cover = shown()
            rule.onNodeWithContentDescription("Settings").performClick()
            rule.waitFor("Theme")
            rule.waitForIdle()
            // The pixel must change once settings are open; if the library still showed through,
            // the cover's colour would stay.
            assertNotEquals(cover, shown())
        }
    }

    @Test fun theCacheSizeIsShownAndCleared() {
        // A file of 3 MiB (3 × 1,048,576 bytes) in the radio lists' folder, so the size shown
        // starts with "3.".
        val kept = File(app.cacheDir, "radio/country_be.json").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(3 * 1_048_576)) }
        launchLoggedIn().use {
            openSettings()
            rule.waitFor("3.")
            rule.onNodeWithText("Clear the radio lists").performScrollTo().performClick()
            rule.waitFor("Radio lists cleared")
            // Clearing the radio lists deletes that file, after which the size is measured again.
            assertFalse(kept.exists())
            rule.waitFor("0.0 MB")   // measured again
            rule.onNodeWithText("Clear the cache").performScrollTo().performClick()
            rule.waitFor("Cache cleared")
        }
    }

    @Test fun theVpnGuardRestartsTheTunnelWhenTheServerCantBeReached() {
        launchLoggedIn().use { scenario ->
            openSettings()
            rule.onNodeWithText("Restart the VPN when the server can't be reached").performScrollTo().performClick()
            // Turned on, the guard asks for the permission to control WireGuard; refused, it says so.
            fun answer(result: Int) = scenario.onActivity { a ->
                val asked = shadowOf(a).lastRequestedPermission
                // Only the guard's permission was requested.
                assertEquals(listOf(VpnGuard.PERMISSION), asked.requestedPermissions.toList())
                // As Android answers: the request ends, and the activity hears the result.
                val data = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result))
                // The call goes through reflection, so the activity's own result handling runs as
                // if Android had delivered the answer.
                ReflectionHelpers.callInstanceMethod<Unit>(a, "dispatchRequestPermissionsResult",
                    ReflectionHelpers.ClassParameter.from(Int::class.java, asked.requestCode), ReflectionHelpers.ClassParameter.from(Intent::class.java, data))
            }
            answer(PackageManager.PERMISSION_DENIED)
            rule.waitFor("Not allowed")
            // The tunnel name goes into the last text field on the page.
            rule.onAllNodes(hasSetTextAction()).onLast().performScrollTo().performTextInput("home")
            rule.onAllNodesWithText("Save").onLast().performClick()
            // A VPN is up, and the server behind it doesn't answer.
            val cm = app.getSystemService(ConnectivityManager::class.java)
            // Takes the active network's capabilities, or creates and attaches them when there are
            // none, then adds the VPN transport.
            shadowOf(cm.getNetworkCapabilities(cm.activeNetwork) ?: ShadowNetworkCapabilities.newInstance().also {
                shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, it)
            }).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            // Points the app at a local address with no server behind it, so the guard finds the
            // server unreachable.
            PlaybackManager.setSubsonic(SubsonicClient(ServerConfig("http://127.0.0.1:9", "demo", "sesame")))
            val events = mutableListOf<String>()
            // Unconfined collection records each event as soon as it is emitted; it is cancelled
            // at the end so it does not outlive the test.
            val collector = PlaybackManager.scope.launch(Dispatchers.Unconfined) { VpnGuard.events.collect { events += it } }
            val generation = NetworkWatcher.generation
            NetworkWatcher.simulateChange()
            rule.waitUntil(20_000) { advance(1); events.isNotEmpty() }
            assertTrue(NetworkWatcher.generation > generation)   // the clients' pools were reset
            // Without the permission, the guard reports that instead of acting.
            assertTrue(events.toString(), events.first().contains("isn't allowed to control WireGuard"))
            rule.onNodeWithText("Not allowed").performScrollTo().performClick()   // asked again, and allowed
            shadowOf(app).grantPermissions(VpnGuard.PERMISSION)
            answer(PackageManager.PERMISSION_GRANTED)
            // substring = false requires the whole text to be "Allowed".
            rule.waitFor("Allowed", substring = false)
            NetworkWatcher.simulateChange()
            rule.waitUntil(20_000) { advance(1); "Restarted the VPN to get a better connection" in events }
            // Only broadcasts addressed to the WireGuard app are counted.
            val sent = shadowOf(app).broadcastIntents.filter { it.`package` == "com.wireguard.android" }
            // The tunnel must go down first and then come up.
            assertEquals(listOf("SET_TUNNEL_DOWN", "SET_TUNNEL_UP"), sent.map { it.action!!.substringAfterLast('.') })
            // Each broadcast names the tunnel entered earlier.
            assertTrue(sent.all { it.getStringExtra("tunnel") == "home" })
            collector.cancel()
        }
    }
}
