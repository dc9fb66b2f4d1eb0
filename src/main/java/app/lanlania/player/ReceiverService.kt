/*
 * Runs a foreground service that keeps a renderer server bound to the phone's current Wi-Fi
 * address and publishes its status through a StateFlow held in the companion object.
 * onStartCommand performs one-time setup (backend, Wi-Fi lock, Wi-Fi network callback) and then
 * calls ensureServer. Later network changes schedule ensureServer again on the main looper after a
 * short debounce. ensureServer replaces the server only when the address differs and writes a
 * running or error state on each rebind. onDestroy tears all of this down and resets the state to
 * its defaults.
 */
package app.lanlania.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import app.lanlania.MainActivity
import app.lanlania.R
import app.lanlania.data.NetLog
import app.lanlania.ui.ViewPrefs
import app.lanlania.upnp.RendererServer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The "Play from other devices" receiver — the phone published as a renderer,
 * so another device plays *into* this app ([ReceiverBackend]).
 *
 * Runs in the foreground with a visible notification, and holds the server
 * and a Wi-Fi lock while the screen is off.
 */
class ReceiverService : Service() {

    /**
     * Non-null from the first start command until onDestroy, so its null check makes the setup in
     * onStartCommand run once per service instance.
     */
    private var backend: ReceiverBackend? = null
    private var server: RendererServer? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Main-looper handler, so the delayed recheck runs ensureServer on the same thread as the
     * service lifecycle callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val recheck = Runnable { ensureServer() }

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts a notification on it. Creating it
        // again with the same id does not add a second channel.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Play from other devices", NotificationManager.IMPORTANCE_LOW),
        )
        // Entered in onCreate, so the foreground requirement that start() takes on through
        // startForegroundService is met before any command is handled.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification's Stop action arrives here and returns before any setup, leaving
        // onDestroy to release whatever exists.
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }

        if (backend == null) {
            backend = ReceiverBackend(this).also { it.attach() }

            // Keeps the radio up so control requests still arrive while the
            // screen is off.
            val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "lanlania-receiver")
                .also { it.acquire() }

            watchNetwork()
        }
        ensureServer()

        // Restarted by the system if killed, so the receiver comes back on its own.
        return START_STICKY
    }

    /**
     * (Re)binds the server to the current Wi-Fi address. Called at start and
     * whenever the network changes, since a server bound to an old address
     * can no longer be reached.
     */
    private fun ensureServer() {
        val address = RendererServer.findWifiAddress()?.hostAddress
        val current = server
        // With the server on address A and Wi-Fi still on A, nothing happens. If Wi-Fi is now on B
        // or has no address, the old server is stopped first.
        if (current != null && address != null && current.hostAddress == address) return

        // The address moved (or is gone): rebind.
        current?.let { runCatching { it.stop() } }
        server = null

        if (address == null) {
            _state.value = ReceiverState(
                running = false,
                name = receiverName(this),
                error = "This phone isn't on Wi-Fi, so other devices can't find it.",
            )
            return
        }

        // Without a backend no server is built, so server stays null and the state is left as it
        // was.
        val target = backend ?: return
        val fresh = RendererServer(this, { receiverName(this) }, target)
        // A start that throws is treated the same as one that returns false, and both lead to the
        // error state below.
        val started = runCatching { fresh.start() }.getOrDefault(false)
        if (started) {
            server = fresh
            NetLog.add("Receiver: listening on ${fresh.hostAddress}")
            _state.value = ReceiverState(
                running = true,
                name = receiverName(this),
                address = fresh.hostAddress,
            )
        } else {
            _state.value = ReceiverState(
                running = false,
                name = receiverName(this),
                error = "This phone isn't on Wi-Fi, so other devices can't find it.",
            )
        }
    }

    private fun watchNetwork() {
        val cm = getSystemService(ConnectivityManager::class.java)
        val callback = object : ConnectivityManager.NetworkCallback() {
            private fun changed() {
                // Debounce: each event cancels any pending recheck and reschedules it 1500 ms out,
                // so a burst of lost, available and link changes yields one ensureServer call
                // after the last event.
                handler.removeCallbacks(recheck)
                handler.postDelayed(recheck, 1500)
            }
            override fun onAvailable(network: Network) = changed()
            override fun onLost(network: Network) = changed()
            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) = changed()
        }
        val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
        // If registration throws, networkCallback stays null, the server no longer follows address
        // changes, and onDestroy skips unregistering.
        if (runCatching { cm.registerNetworkCallback(request, callback) }.isSuccess) {
            networkCallback = callback
        }
    }

    override fun onDestroy() {
        // Cancelled first so that a delayed ensureServer cannot start a new server after teardown.
        handler.removeCallbacks(recheck)
        networkCallback?.let { cb ->
            runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(cb) }
        }
        networkCallback = null
        // Each release is wrapped separately so that one failure does not skip the rest.
        runCatching { server?.stop() }
        runCatching { backend?.detach() }
        runCatching { wifiLock?.release() }
        server = null
        backend = null
        // Defaults mean running false, an empty name and no address or error.
        _state.value = ReceiverState()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun notification(): Notification {
        // Request codes 0 and 1 keep the two PendingIntents apart. FLAG_UPDATE_CURRENT refreshes
        // an existing one instead of creating another.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Delivered to onStartCommand, which stops the service when it sees ACTION_STOP.
        val stop = PendingIntent.getService(
            this,
            1,
            Intent(this, ReceiverService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Built only in onCreate and shown for the service's whole lifetime, hence ongoing and
        // alerting once.
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_cast)
            .setContentTitle("Findable as a player")
            .setContentText("Other devices can play music on this phone")
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(R.drawable.ic_x, "Stop", stop)
            .build()
    }

    companion object {
        const val ACTION_STOP = "app.lanlania.receiver.STOP"

        private const val CHANNEL = "receiver"
        private const val NOTIFICATION_ID = 42

        /**
         * Lives in the companion, so it outlives each service instance and keeps its last value
         * until onDestroy resets it.
         */
        private val _state = MutableStateFlow(ReceiverState())

        /** Current receiver state, for the UI to observe. */
        val state: StateFlow<ReceiverState> = _state.asStateFlow()

        /** The advertised name: the user-set one, or [defaultName] if that is blank. */
        fun receiverName(context: Context): String =
            ViewPrefs(context).receiverName().ifBlank { defaultName() }

        /**
         * For a model "X" this gives "X (Lanlania)".
         */
        fun defaultName(): String = "${Build.MODEL} (Lanlania)"

        /** Updates the published state after the name changes. */
        fun nameChanged(context: Context) {
            // Replaces only the name, leaving running, address and error as they were.
            _state.value = _state.value.copy(name = receiverName(context))
        }

        fun start(context: Context) {
            // The started service must call startForeground promptly, which onCreate does.
            ContextCompat.startForegroundService(context, Intent(context, ReceiverService::class.java))
        }

        fun stop(context: Context) {
            // Ends the service however many start commands were sent, and onDestroy then releases
            // everything.
            context.stopService(Intent(context, ReceiverService::class.java))
        }
    }
}
