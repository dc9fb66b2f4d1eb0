package app.lanlania.widget

import android.content.Context

import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

/** Toggles play/pause on the shared playback session, then refreshes the widget. */
class TogglePlayAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // playWhenReady decides, not isPlaying, so a buffering player that is set to play gets
        // paused.
        sendToSession(context) { if (it.playWhenReady) it.pause() else it.play() }
        NowPlayingWidget().update(context, glanceId)
    }
}
