package app.lanlania.widget

import android.content.Context

import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

/** Skips to the previous track on the shared playback session, then refreshes the widget. */
class PreviousAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // Skipped when the session has no media items; the widget update below still runs
        // afterwards.
        sendToSession(context) { it.seekToPrevious() }
        NowPlayingWidget().update(context, glanceId)
    }
}
