package app.lanlania.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.glance.appwidget.updateAll
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import app.lanlania.MainActivity
import app.lanlania.data.LoginStore
import app.lanlania.data.ServerConfig
import app.lanlania.Stubs
import app.lanlania.player.PlaybackManager
import app.lanlania.ui.freshProcess
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class NowPlayingWidgetTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val manager = shadowOf(AppWidgetManager.getInstance(app))

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun clickable(v: View): View? =
        if (v.hasOnClickListeners()) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { clickable(g.getChildAt(it)) } }

    /** A widget put on the home screen, which asks the app to draw it; what it shows once [text] is on it. */
    private fun placed(text: String): View {
        val id = manager.createWidgets(NowPlayingWidgetReceiver::class.java, android.R.layout.simple_list_item_1, 1).single()
        manager.putWidgetInfo(id, AppWidgetProviderInfo().apply {
            provider = ComponentName(app, NowPlayingWidgetReceiver::class.java); minWidth = 250; minHeight = 70
        })
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, NowPlayingWidgetReceiver::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        return shows(id, text, stepMs = 100)
    }

    /** Lets the app's time pass in [stepMs] steps, and some real time, until widget [id] shows [text]. */
    private fun shows(id: Int, text: String, stepMs: Long): View {
        repeat(300) {
            ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS); Thread.sleep(20)
            manager.getViewFor(id)?.let { if (text in texts(it)) return it }
        }
        error("the widget never showed $text: ${manager.getViewFor(id)?.let(::texts)}")
    }

    @Test fun theWidgetShowsThePlaceholderOrThePlayingSongAndATapOpensTheApp() {
        freshProcess(app)
        Robolectric.setupContentProvider(InitializationProvider::class.java)   // started by Android before the app
        manager.setAlwaysRecreateViewsDuringUpdate(true)
        val placeholder = placed("Nothing playing")
        assertTrue("Tap to open Lanlania" in texts(placeholder))
        clickable(placeholder)!!.performClick()   // the card
        ShadowLooper.idleMainLooper()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        LoginStore(app).apply { save(ServerConfig(Stubs.music, "demo", "sesame")); setSetupDone() }
        val songs = runBlocking { PlaybackManager.ensureClient()!!.tracks("al1") }
        PlaybackManager.play(songs, 1)
        PlaybackManager.localPlayer.pause()
        // A widget drawn while a song plays shows it, and each redraw shows the player's state then.
        assertTrue("Ama Mensah" in texts(placed("Market Day")))
        PlaybackManager.localPlayer.seekToNextMediaItem()
        redrawn("Palm Wine")
        PlaybackManager.localPlayer.clearMediaItems()
        redrawn("Nothing playing")
    }

    /** The redraw that the app asks for on a player change, until the widget shows [text]. */
    private fun redrawn(text: String) {
        val id = AppWidgetManager.getInstance(app).getAppWidgetIds(ComponentName(app, NowPlayingWidgetReceiver::class.java)).last()
        Thread { runBlocking { NowPlayingWidget().updateAll(app) } }.start()   // as PlaybackService asks, off the main thread
        shows(id, text, stepMs = 30)   // within the session's life
    }
}
