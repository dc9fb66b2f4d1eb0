package app.lanlania.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Receiver registered for the widget, so the system can render and update it. */
class NowPlayingWidgetReceiver : GlanceAppWidgetReceiver() {
    /**
     * Each action creates its own NowPlayingWidget to call update, separate from this instance.
     */
    override val glanceAppWidget: GlanceAppWidget = NowPlayingWidget()
}
