package app.lanlania.ui

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.lanlania.MainActivity
import app.lanlania.Stubs
import app.lanlania.data.LoginStore
import app.lanlania.data.ServerConfig
import app.lanlania.data.QueueStore
import app.lanlania.player.EqualizerFx
import app.lanlania.player.FuzzyLinks
import app.lanlania.player.PlaybackManager
import app.lanlania.player.QuietHours
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper

/** Starts the app with a login saved for the music server stand-in, as after a finished setup. */
fun launchLoggedIn(): ActivityScenario<MainActivity> {
    val app = ApplicationProvider.getApplicationContext<Application>()
    freshProcess(app)
    val store = LoginStore(app)
    store.save(ServerConfig(Stubs.music, "demo", "sesame"))
    store.setSetupDone()
    return ActivityScenario.launch(MainActivity::class.java)
}

fun ComposeTestRule.waitFor(text: String, substring: Boolean = true) = waitUntil(15_000) {
    onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
}

/** Lets [seconds] of the app's time pass, in small steps so that the player's own threads keep up. */
fun advance(seconds: Int) = repeat(seconds * 2) {
    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
    Thread.sleep(50)
}

/**
 * Robolectric gives every test a new Application in the same JVM, while the player's singletons
 * keep the one they were first given: hand them this test's, with an empty player, as a new
 * process would have.
 */
fun freshProcess(app: Application) {
    PlaybackManager.stopAndClear()
    mapOf("appContext" to app, "queueStore" to QueueStore(app), "restoreDone" to false, "saverArmed" to false,
        "savedSignature" to null).forEach { (name, value) ->
        PlaybackManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }
    QuietHours.prefs = ViewPrefs(app)
    EqualizerFx.init(ViewPrefs(app))
    FuzzyLinks.init(app)
    PlaybackManager.reportPlays = ViewPrefs(app).reportPlays()
}
