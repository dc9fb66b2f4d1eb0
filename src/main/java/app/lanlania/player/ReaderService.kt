/*
 * Runs reading-aloud as a foreground media-playback service whose notification mirrors
 * Reader.state. onCreate creates the channel, goes foreground with the current state, then
 * collects the state flow. Each emission either redraws the notification or, once nothing is left
 * to read, removes it and stops the service. The notification's Play/Pause and Stop buttons send
 * intents back to this same service. onStartCommand turns them into Reader calls, whose state
 * changes the collector then shows.
 */
package app.lanlania.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import app.lanlania.MainActivity
import app.lanlania.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Keeps reading-aloud alive with the screen off and exposes pause/stop from the
 * notification.
 */
class ReaderService : Service() {

    /**
     * Collection and notify run on the main thread; onDestroy cancels the scope so the collector
     * does not outlive the service.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val mgr = getSystemService(NotificationManager::class.java)
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL, "Reading aloud", NotificationManager.IMPORTANCE_LOW)
        )
        // Goes foreground at once with the current state, before the collector's first emission,
        // so a notification exists from the start.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, build(Reader.state.value),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
        )
        scope.launch {
            // Stops when there are no paragraphs, or when speaking has ended past the last one.
            // With 3 paragraphs, index 3 and speaking false it stops; a pause at index 1 keeps the
            // notification.
            Reader.state.collect { s ->
                if (s.paragraphs.isEmpty() || (!s.speaking && s.index >= s.paragraphs.size)) {
                    ServiceCompat.stopForeground(this@ReaderService, ServiceCompat.STOP_FOREGROUND_REMOVE)
                    stopSelf()
                } else {
                    mgr.notify(NOTIFICATION_ID, build(s))
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // The toggle reads speaking at tap time, so a button label drawn before a state change
            // still does the right thing.
            ACTION_TOGGLE -> if (Reader.state.value.speaking) Reader.pause() else Reader.resume()
            ACTION_STOP -> Reader.stop()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun build(s: ReaderState): Notification {
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        fun action(name: String, req: Int) = PendingIntent.getService(
            this, req,
            Intent(this, ReaderService::class.java).setAction(name),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Rebuilt on every state emission; alert-once keeps these repeated updates silent.
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_music)
            .setContentTitle(s.title.ifBlank { "Reading aloud" })
            .setContentText(if (s.speaking) "Reading aloud" else "Paused")
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .addAction(
                if (s.speaking) R.drawable.ic_pause_filled else R.drawable.ic_play_filled,
                if (s.speaking) "Pause" else "Play",
                action(ACTION_TOGGLE, 1),
            )
            .addAction(R.drawable.ic_x, "Stop", action(ACTION_STOP, 2))
            .build()
    }

    companion object {
        const val ACTION_TOGGLE = "app.lanlania.reader.TOGGLE"
        const val ACTION_STOP = "app.lanlania.reader.STOP"
        private const val CHANNEL = "reader"
        private const val NOTIFICATION_ID = 41
    }
}
