package app.lanlania.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import app.lanlania.MainActivity
import app.lanlania.R
import app.lanlania.data.NetLog
import app.lanlania.snapcast.SnapClient
import app.lanlania.snapcast.SnapPlayer
import app.lanlania.snapcast.TimeSync
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** This room's own phone speaker: a Snapcast client that plays along with the server's stream.
 *  Like [ReceiverService], it owns its own connection and runs as a foreground service without
 *  the app UI. */
class RoomSpeakerService : Service() {

    /** Shared by the player and the client. */
    private val sync = TimeSync()
    private var client: SnapClient? = null
    private var player: SnapPlayer? = null
    private var focusRequest: AudioFocusRequest? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(
                NotificationChannel(CHANNEL, "Room speaker", NotificationManager.IMPORTANCE_LOW),
            )
        // This runs in onCreate because startForegroundService requires the service to call
        // startForeground soon after it starts.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // After a sticky restart the intent is null and falls through to the setup below.
        if (intent?.action == ACTION_STOP) {
            // Clear the saved switch before stopping and let the on-screen switch follow.
            getSharedPreferences("view", MODE_PRIVATE).edit().putBoolean("room_speaker", false).apply()
            // This flag is never cleared here.
            stopped.value = true
            stopSelf()
            return START_NOT_STICKY
        }
        // Repeated start commands keep the running client and do not take a second Wi-Fi lock.
        if (client == null) {
            // Posting to the main looper keeps takeAudio, the focus listener and onDestroy on one
            // thread for player and focusRequest.
            val p = SnapPlayer(sync) { handler.post { takeAudio() } }
            player = p
            // Keep Wi-Fi at full performance while streaming.
            wifiLock = (applicationContext.getSystemService(WIFI_SERVICE) as WifiManager)
                .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "lanlania-room")
                .also { it.acquire() }
            client = SnapClient(clientId(this), { ReceiverService.receiverName(this) }, p, sync,
                ::findServer) { status, connected ->
                if (_state.value.status != status) NetLog.add("Room speaker: $status")
                _state.value = RoomSpeakerState(true, status, connected)
            }.also { it.start() }
            p.start()
            // Show that the request was heard until the client reports its own status.
            _state.value = RoomSpeakerState(true, "Starting…")
        }
        // If the process is killed, the system restarts the service with a null intent, and the
        // null client rebuilds everything.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        client?.stop()
        player?.stop()
        client = null
        player = null
        focusRequest?.let { getSystemService(AudioManager::class.java).abandonAudioFocusRequest(it) }
        focusRequest = null
        // Releasing a lock that is not held throws.
        runCatching { wifiLock?.release() }
        // Resetting to the defaults shows the speaker as not running.
        _state.value = RoomSpeakerState()
        super.onDestroy()
    }

    /** Asks for audio focus so only one source plays; losing it quiets this room instead of
     *  stopping the stream. */
    private fun takeAudio() {
        val p = player ?: return
        // This skips a new focus request while playback is already allowed.
        if (p.allowed) return
        // The same request object is reused so onDestroy abandons exactly the focus that was
        // requested.
        val request = focusRequest ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            .setOnAudioFocusChangeListener(focusListener, handler)
            .setWillPauseWhenDucked(false)
            .build().also { focusRequest = it }
        p.allowed = getSystemService(AudioManager::class.java)
            .requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        val p = player ?: return@OnAudioFocusChangeListener
        // Ducking is ignored: only losses and gains change playback.
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> p.allowed = false
            // allowed stays false until a gain arrives or a later takeAudio is granted.
            AudioManager.AUDIOFOCUS_LOSS -> {
                p.allowed = false
                NetLog.add("Room speaker: something else plays here now, quiet until the multi-room music starts again")
            }
            AudioManager.AUDIOFOCUS_GAIN -> p.allowed = true
        }
    }

    /** The server this room should follow: whatever mDNS finds now, remembered for next time, or
     *  the last remembered one when nothing answers. */
    fun findServer(): String? {
        val prefs = getSharedPreferences("room_speaker", MODE_PRIVATE)
        // This blocks the calling thread for up to 6 s while the latch waits.
        val discovered = discover(6_000)
        if (discovered != null) {
            // The address is saved only on success, so a failed lookup keeps the last known
            // server.
            prefs.edit().putString("server", discovered).apply()
            return discovered
        }
        // This is null when nothing answers and no server was ever saved.
        return prefs.getString("server", null)
    }

    /** Looks for a Snapcast server over mDNS and returns the address of the first one resolved. */
    @Suppress("DEPRECATION") // resolveService is deprecated from API 34
    private fun discover(timeoutMs: Long): String? {
        val nsd = getSystemService(NsdManager::class.java) ?: return null
        val latch = CountDownLatch(1)
        var found: String? = null
        // The first found service claims the single resolve and later ones are dropped. A failed
        // resolve reopens the claim for services found after it.
        val resolving = AtomicBoolean(false) // only one resolve at a time
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {}
            // A failed start releases the wait at once instead of idling out the full timeout.
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = latch.countDown()
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onServiceLost(serviceInfo: NsdServiceInfo) {}
            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                if (!resolving.compareAndSet(false, true)) return
                nsd.resolveService(
                    serviceInfo,
                    object : NsdManager.ResolveListener {
                        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                            resolving.set(false) // let the next found service be resolved
                        }

                        override fun onServiceResolved(resolved: NsdServiceInfo) {
                            // The latch's countDown and await order this write before the read in
                            // discover, though they run on different threads.
                            found = resolved.host?.hostAddress
                            latch.countDown()
                        }
                    },
                )
            }
        }
        return try {
            nsd.discoverServices("_snapcast._tcp", NsdManager.PROTOCOL_DNS_SD, listener)
            // The await result is ignored, so a timeout returns whatever found holds, usually
            // null. A resolve that finishes later changes nothing.
            latch.await(timeoutMs, TimeUnit.MILLISECONDS)
            found
        } catch (_: Exception) {
            null
        } finally {
            // This runs on success, timeout and throw alike. It is wrapped because stopping a
            // listener that never registered throws.
            runCatching { nsd.stopServiceDiscovery(listener) }
        }
    }

    private fun notification(): Notification = NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_cast)
        .setContentTitle("Room speaker")
        .setContentText("Plays along with the other rooms")
        .setContentIntent(
            PendingIntent.getActivity(
                this, 0,
                Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        )
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .addAction(
            R.drawable.ic_x, "Stop",
            PendingIntent.getService(
                this, 2,
                Intent(this, RoomSpeakerService::class.java).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        )
        .build()

    companion object {
        private const val CHANNEL = "room_speaker"
        private const val NOTIFICATION_ID = 43
        const val ACTION_STOP = "app.lanlania.room.STOP"

        // This lives in the companion so the UI can read it without binding, and it outlasts any
        // one service instance.
        private val _state = MutableStateFlow(RoomSpeakerState())
        val state: StateFlow<RoomSpeakerState> = _state.asStateFlow()

        /** Set when the notification's stop button turned the speaker off, so the on-screen
         *  switch can follow. */
        val stopped = MutableStateFlow(false)

        /** Stable across starts: generated once and saved. */
        fun clientId(context: Context): String {
            val settings = context.getSharedPreferences("room_speaker", MODE_PRIVATE)
            // A new id looks like "lanlania-" plus the first 8 UUID characters, for example
            // "lanlania-3f2a9c1e". It is saved so later starts reuse it.
            return settings.getString("id", null) ?: ("lanlania-" + UUID.randomUUID().toString()
                .take(8)).also { settings.edit().putString("id", it).apply() }
        }

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, RoomSpeakerService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, RoomSpeakerService::class.java))
        }
    }
}
