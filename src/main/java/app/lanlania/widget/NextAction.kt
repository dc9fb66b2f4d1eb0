package app.lanlania.widget

import android.content.Context

import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

/** Skips to the next track on the shared playback session, then refreshes the widget. */
class NextAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // Update runs only after sendToSession returns, including its 1.5 s hold, so the redraw
        // follows the command.
        sendToSession(context) { it.seekToNext() }
        NowPlayingWidget().update(context, glanceId)
    }
}
