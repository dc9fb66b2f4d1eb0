package app.lanlania.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableIntStateOf
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient

/**
 * Watches for default-network changes (Wi-Fi, cellular, ethernet, or a VPN
 * toggling on/off).
 *
 * On a change, the early listeners run right away; after a short delay the
 * connection pools of all registered clients are dropped, [generation] is
 * bumped and the other listeners run. Register any client with [register] so
 * the reset reaches it.
 */
object NetworkWatcher {

    // Weakly held, so registering a client doesn't keep it alive.
    private val clients: MutableSet<okhttp3.OkHttpClient> =
        Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

    /**
     * Returns the client itself so registration can wrap its construction inline.
     */
    fun <T : okhttp3.OkHttpClient> register(client: T): T = client.also { clients.add(it) }

    private val early = CopyOnWriteArrayList<() -> Unit>()          // run immediately, no reset
    private val listeners = CopyOnWriteArrayList<() -> Unit>()      // run after the reset

    private val handler = Handler(Looper.getMainLooper())

    private val _generation = mutableIntStateOf(0)
    val generation: Int get() = _generation.intValue

    fun addEarlyListener(listener: () -> Unit) { early.add(listener) }
    fun addListener(listener: () -> Unit) { listeners.add(listener) }
    fun removeListener(listener: () -> Unit) { listeners.remove(listener) }

    // Drops pooled connections of every registered client off the main thread,
    // bumps the generation and notifies the listeners.
    private fun settle() {
        val snapshot: List<okhttp3.OkHttpClient>
        // A synchronized set must be locked by hand while iterated, so it is copied under its own
        // lock.
        synchronized(clients) { snapshot = clients.toList() }
        // Eviction runs on its own thread and is not awaited, so the listeners below may run
        // before the old pools are empty.
        Thread({
            snapshot.forEach { runCatching { it.connectionPool.evictAll() } }
        }, "network-reset").start()
        // Compose state: readers of generation recompose after each settle.
        _generation.intValue++
        NetLog.add("Network settled: old connections dropped")
        listeners.forEach { runCatching { it() } }
    }

    // Posted after a change; re-posting it collapses quick transitions into one cycle.
    private val settledTask = Runnable { settle() }

    /** Test hook: pretend the network changed, with no actual switch required. */
    fun simulateChange() {
        handler.post {
            NetLog.add("(test) pretending the network changed")
            early.forEach { runCatching { it() } }
            handler.removeCallbacks(settledTask)
            handler.postDelayed(settledTask, SETTLE_DELAY_MS)
        }
    }

    // Deduped network identity. Keyed on the network, transport set, and whether
    // it is confirmed to have internet, so identical repeated callbacks collapse
    // into one while a change in the "confirmed" state still counts as a change.
    private var lastKey: String? = null
    private var seenFirst = false

    private fun changed(network: Network?, caps: NetworkCapabilities?) {
        // Transports are checked in this fixed order, so the same set always gives the same key.
        val transports = listOf(
            NetworkCapabilities.TRANSPORT_WIFI,
            NetworkCapabilities.TRANSPORT_CELLULAR,
            NetworkCapabilities.TRANSPORT_VPN,
            NetworkCapabilities.TRANSPORT_ETHERNET
        ).filter { caps?.hasTransport(it) == true }
        // A network gaining validation changes the key, so it counts as another change and
        // restarts the settle delay.
        val confirmed = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        val key = "$network|$transports|$confirmed"
        if (key == lastKey) return
        lastKey = key
        if (!seenFirst) { seenFirst = true; return }  // first is the baseline; don't reset on startup
        // Example: Wi-Fi with a VPN on top logs "Wi-Fi + VPN"; no known transport logs "none".
        val label = transports.joinToString(" + ") { when (it) {
            NetworkCapabilities.TRANSPORT_WIFI -> "Wi-Fi"
            NetworkCapabilities.TRANSPORT_CELLULAR -> "mobile data"
            NetworkCapabilities.TRANSPORT_VPN -> "VPN"
            else -> "ethernet"
        } }.ifEmpty { "none" }
        NetLog.add("Network changed: $label${if (confirmed) "" else " (not confirmed to have internet yet)"}")
        // Early listeners run now; the reset waits for the settle delay.
        early.forEach { runCatching { it() } }
        handler.removeCallbacks(settledTask)
        handler.postDelayed(settledTask, SETTLE_DELAY_MS)
    }

    private var started = false

    fun start(context: Context) {
        // Only the first call registers a callback; later calls do nothing, whatever context they
        // pass.
        if (started) return
        started = true
        val cm = context.applicationContext.getSystemService(ConnectivityManager::class.java) ?: return
        // Fires for every change that makes the device's network appear or
        // switch, including a VPN coming on.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = changed(network, cm.getNetworkCapabilities(network))
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = changed(network, capabilities)
            // Clearing the key makes the next callback count as a change, even if the same network
            // comes back.
            override fun onLost(network: Network) { lastKey = null; NetLog.add("Network lost") }
        }
        cm.registerDefaultNetworkCallback(callback)
    }

    // Delay between a change and the pool reset.
    private const val SETTLE_DELAY_MS = 1500L
}
