package app.lanlania.widget

import android.content.ComponentName
import android.content.Context

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.color.ColorProvider
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

import app.lanlania.player.PlaybackService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.withContext

/**
 * Each pair is a day colour then a night colour; Glance picks one by system theme.
 */
internal val Raised = ColorProvider(Color(0xFFFFFFFF), Color(0xFF221E1B))
internal val Sunken = ColorProvider(Color(0xFFEFE9E0), Color(0xFF0F0D0B))
internal val Ink = ColorProvider(Color(0xFF1C1814), Color(0xFFF4EEE6))
internal val InkMuted = ColorProvider(Color(0xFF6B6158), Color(0xFFA99E93))
internal val Accent = ColorProvider(Color(0xFFB8461B), Color(0xFFEE7A49))
internal val OnAccent = ColorProvider(Color(0xFFFFFFFF), Color(0xFF1C1814))

/**
 * Layout breakpoints: all are 70dp tall except Tall, which doubles the height to 140dp.
 */
internal val Compact = DpSize(180.dp, 70.dp)
internal val Wide = DpSize(250.dp, 70.dp)
internal val Wider = DpSize(320.dp, 70.dp)
internal val Tall = DpSize(250.dp, 140.dp)

/** Binds a MediaController to the shared session to send a command, then releases it. */
internal suspend fun sendToSession(context: Context, command: (MediaController) -> Unit) = withContext(Dispatchers.Main) {
    val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
    val future = MediaController.Builder(context, token).buildAsync()
    try {
        val controller = future.await()
        // With an empty playlist the command is skipped, but the controller is still held, then
        // released.
        if (controller.mediaItemCount > 0) command(controller)
        // Keep the controller connected briefly before the future is released.
        delay(1500)
    } finally {
        // Runs even if await throws or the coroutine is cancelled, so the connection is released.
        MediaController.releaseFuture(future)
    }
}
