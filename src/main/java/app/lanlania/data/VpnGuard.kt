package app.lanlania.data

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.content.ContextCompat
import app.lanlania.player.PlaybackManager
import app.lanlania.ui.ViewPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Watches for network changes and, when the connection to the server stops working,
 * first waits 3 seconds and checks again. If the VPN is up but the server is still
 * unreachable, it restarts the WireGuard tunnel (at most once a minute, three times in a row).
 */
object VpnGuard {

    private const val WIREGUARD = "com.wireguard.android"
    private const val ACTION_DOWN = "$WIREGUARD.action.SET_TUNNEL_DOWN"
    private const val ACTION_UP = "$WIREGUARD.action.SET_TUNNEL_UP"

    /** The permission WireGuard asks other apps to hold before it reacts to them. */
    const val PERMISSION = "$WIREGUARD.permission.CONTROL_TUNNELS"

    /**
     * These are set in init, which must run before any check or vpnIsUp call.
     */
    private lateinit var app: Context
    private lateinit var prefs: ViewPrefs
    // Checks run one at a time on one thread, so no two read and write the restart counters at once.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
    private var lastRestart = 0L
    private var restarts = 0

    /**
     * tryEmit never suspends. Once four messages are waiting for a slow collector, further
     * messages are dropped.
     */
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 4)
    /** Messages worth showing to the user, such as "the VPN was restarted". */
    val events: SharedFlow<String> = _events.asSharedFlow()

    fun init(context: Context) {
        // This keeps the application context, so the singleton never holds an Activity.
        app = context.applicationContext
        prefs = ViewPrefs(app)
        // Re-check the server whenever the network changes.
        NetworkWatcher.addListener { scope.launch { check() } }
    }

    /** Whether the user has allowed us to control WireGuard. */
    fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, PERMISSION) ==
            PackageManager.PERMISSION_GRANTED

    /** Whether any VPN transport is currently up. */
    private fun vpnIsUp(): Boolean {
        val cm = app.getSystemService(ConnectivityManager::class.java) ?: return false
        return cm.allNetworks.any { net ->
            cm.getNetworkCapabilities(net)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
    }

    private fun send(action: String, tunnel: String) {
        // setPackage delivers the broadcast only to WireGuard. The "tunnel" extra names the tunnel
        // to act on.
        app.sendBroadcast(Intent(action).setPackage(WIREGUARD).putExtra("tunnel", tunnel))
    }

    private suspend fun check() {
        val client = PlaybackManager.client ?: return
        if (client.reachable()) {
            NetLog.add("Server reachable after the change")
            restarts = 0
            return
        }

        // Try again three seconds later before resorting to a restart.
        NetLog.add("Server not reachable yet, trying again in 3 seconds")
        delay(3_000)
        if (client.reachable()) {
            NetLog.add("Server reachable again")
            restarts = 0
            return
        }

        val tunnel = prefs.vpnTunnel()
        val vpnUp = vpnIsUp()
        NetLog.add(
            "Server still not reachable (VPN up: $vpnUp, restart on: " +
                "${prefs.vpnGuardOn() && tunnel.isNotBlank()})",
        )
        if (!prefs.vpnGuardOn() || tunnel.isBlank() || !vpnUp) return

        val now = System.currentTimeMillis()
        // Restarts are limited to one per 60 seconds and three in a row. The counter resets only
        // when the server answers again. lastRestart starts at 0, so the first restart is never
        // held back by the time check.
        if (now - lastRestart < 60_000 || restarts >= 3) return
        // Without the permission, the counters stay unchanged, so every later network change shows
        // this message again.
        if (!hasPermission(app)) {
            NetLog.add("VPN looks stuck, but Lanlania may not control WireGuard yet")
            _events.tryEmit(
                "The VPN looks stuck, but Lanlania isn't allowed to control WireGuard yet (Settings > VPN).",
            )
            return
        }
        lastRestart = now
        restarts++
        NetLog.add("Restarting the VPN tunnel '$tunnel'")
        send(ACTION_DOWN, tunnel)
        // The down and up broadcasts are sent two seconds apart.
        delay(2_000)
        send(ACTION_UP, tunnel)
        _events.tryEmit("Restarted the VPN to get a better connection")
    }
}
