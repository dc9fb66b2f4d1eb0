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

/** Starts the app with a login saved for the music server stand-in, as after a finished setup. */
fun launchLoggedIn(): ActivityScenario<MainActivity> {
    val store = LoginStore(ApplicationProvider.getApplicationContext<Application>())
    store.save(ServerConfig(Stubs.music, "demo", "sesame"))
    store.setSetupDone()
    return ActivityScenario.launch(MainActivity::class.java)
}

fun ComposeTestRule.waitFor(text: String, substring: Boolean = true) = waitUntil(15_000) {
    onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
}
