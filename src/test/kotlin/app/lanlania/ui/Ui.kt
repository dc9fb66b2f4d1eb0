package app.lanlania.ui

import android.app.Application
import android.graphics.Bitmap
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.lanlania.MainActivity
import app.lanlania.Stubs
import app.lanlania.data.LoginStore
import app.lanlania.data.NetworkWatcher
import app.lanlania.data.VpnGuard
import app.lanlania.data.ServerConfig
import androidx.media3.common.Player
import app.lanlania.player.PlaybackManager
import app.lanlania.player.QuietHours
import kotlinx.coroutines.flow.MutableStateFlow
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper

/** Starts the app with a login saved for the music server stand-in, as after a finished setup. */
fun launchLoggedIn(login: ServerConfig = ServerConfig(Stubs.music, "demo", "sesame")): ActivityScenario<MainActivity> {
    val app = ApplicationProvider.getApplicationContext<Application>()
    freshProcess(app)
    val store = LoginStore(app)
    store.save(login)
    store.setSetupDone()
    return ActivityScenario.launch(MainActivity::class.java)
}

fun ComposeTestRule.waitFor(text: String, substring: Boolean = true) = waitUntil(15_000) {
    onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
}

/** Lets [seconds] of the app's time pass on its main thread, at once. */
fun advance(seconds: Int) = repeat(seconds * 2) { ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS) }

/**
 * Robolectric gives every test a new Application and main looper in the same JVM, while the
 * player's singletons keep the first ones: start them again on this test's, as a new process would.
 */
fun freshProcess(app: Application) {
    runCatching { PlaybackManager.localPlayer.release() }   // bound to the last test's application
    fun set(name: String, value: Any?) =
        PlaybackManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    @Suppress("UNCHECKED_CAST")
    for (flow in listOf("_player", "_renderer"))
        (PlaybackManager::class.java.getDeclaredField(flow).apply { isAccessible = true }.get(null)
            as MutableStateFlow<Any?>).value = null
    set("subsonic", null); set("restoreDone", false); set("saverArmed", false); set("savedSignature", null)
    // Only this application's network listeners, as in a new process.
    (NetworkWatcher::class.java.getDeclaredField("listeners").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
    VpnGuard.init(app)
    QuietHours.dismiss()
    QuietHours::class.java.getDeclaredField("overrideUntil").apply { isAccessible = true }.setLong(QuietHours, 0L)
    PlaybackManager.init(app)
}

/**
 * The native graphics library sets up its Java class references at its first NIO buffer call; made
 * on the test's thread before the activity starts, so that the cover loads' own threads don't race
 * to it (which aborts the JVM: "JniConstants: Class not found: java/nio/...").
 */
fun nativeGraphicsFirst() =
    Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocateDirect(4))

/** The media ids of the player's queue, in order. */
fun Player.queueIds(): List<String> = (0 until mediaItemCount).map { getMediaItemAt(it).mediaId }

fun <T> ComposeTestRule.player(read: (Player) -> T): T = runOnIdle { read(PlaybackManager.player.value!!) }

fun ComposeTestRule.until(what: String, check: (Player) -> Boolean) = waitUntil(what, 15_000) { player(check) }

/** Opens [album] in the library and plays [song] from it, until the player has it loaded. */
fun ComposeTestRule.playFromAlbum(album: String, song: String) {
    waitFor(album)
    onNodeWithText(album).performClick()
    waitFor(song)
    onNodeWithText(song).performClick()
    until("playing $song") { it.currentMediaItem?.mediaMetadata?.title == song && it.duration > 0 }
}
