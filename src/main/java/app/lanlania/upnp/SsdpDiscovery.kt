package app.lanlania.upnp

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager

import app.lanlania.data.NetLog
import app.lanlania.data.NetworkWatcher

import java.io.StringReader
import java.net.DatagramPacket
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

import javax.xml.parsers.DocumentBuilderFactory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * Finds UPnP MediaRenderer players by SSDP: an M-SEARCH over UDP multicast (239.255.255.250:1900), then fetch the
 * device-description XML at each LOCATION and read out its friendly name + AVTransport control URL.
 *
 * The multicast goes out the *local* (Wi-Fi or Ethernet) network. Locations that answered on earlier sweeps are asked
 * again (see [KnownLocations]), first over the local network and then over the default route, which may be a VPN.
 */
class SsdpDiscovery(
    private val context: Context,
    private val http: OkHttpClient = NetworkWatcher.register(OkHttpClient()),
) {

    /**
     * Short connect/read timeouts: a description is a small XML, and an address that no longer answers should not hold
     * up the whole sweep.
     */
    private fun quick(builder: OkHttpClient.Builder): OkHttpClient = builder
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .build()

    // Locations that answered on earlier sweeps, asked again even when the search doesn't hear them.
    private val known = KnownLocations(context)

    /**
     * Ids of the renderers from the last sweep that answered only over the default route (the VPN), not over the local
     * network. Computed afresh every sweep.
     */
    @Volatile
    var reachedViaVpn: Set<String> = emptySet()
        private set

    /**
     * @param timeoutMs how long to listen for *all* SSDP responses before fetching descriptions in parallel.
     */
    suspend fun discover(timeoutMs: Int = 3000): List<Renderer> = withContext(Dispatchers.IO) {
        val network = localNetwork()

        // SSDP is multicast and so must ride the local network; with no local network nothing is heard, which is not
        // an error.
        val discovered = network?.let {
            // A failed search still lets the remembered locations be tried below.
            runCatching { searchLocked(it, timeoutMs) }
                .onFailure { error -> NetLog.add("Looking for players: the search on Wi-Fi failed (${error.message})") }
                .getOrDefault(emptySet())
        } ?: emptySet()

        // Remembered locations the search didn't hear are asked again as well.
        val locations = discovered + known.load().keys

        // Null without a local network; then every location goes straight to the default-route
        // client.
        val lan = network?.let { quick(http.newBuilder().socketFactory(it.socketFactory)) }
        val vpn = quick(http.newBuilder())
        val found = coroutineScope {
            locations.map { location ->
                async {
                    // Over the local network first; only when it gives no usable answer, over the default route.
                    val onNetwork = lan?.let { runCatching { describe(it, location) }.getOrNull() }
                    // Third element is true only when the answer came over the default route.
                    if (onNetwork != null) {
                        return@async Triple(location, onNetwork, false)
                    }
                    val onVpn = runCatching { describe(vpn, location) }.getOrNull()
                    Triple(location, onVpn, onVpn != null)
                }
            }.awaitAll()
        }

        // Every location that gave a usable answer is remembered for the next sweeps.
        known.remember(found.filter { it.second != null }.map { it.first })

        // Heard by the search first, then answered on the local network, then answered only via the VPN; the first
        // answer for an id wins.
        val sorted = found.sortedBy { (location, _, viaVpn) ->
            when {
                location in discovered -> 0
                !viaVpn -> 1
                else -> 2
            }
        }
        // The sort is stable and distinctBy keeps the first renderer per id, so a search-heard
        // location beats a remembered one, and a local answer beats a VPN-only one.
        val renderers = sorted.mapNotNull { it.second }.distinctBy { it.id }
        // An id counts as local if any location reached it without the VPN, even when the renderer
        // kept above came from another location.
        val lanIds = sorted.filterNot { it.third }.mapNotNull { it.second?.id }.toSet()
        reachedViaVpn = renderers.map { it.id }.filterNot { it in lanIds }.toSet()

        // Counts only; the log doesn't list addresses.
        val remembered = renderers.count { r ->
            found.none { (location, desc, _) -> location in discovered && desc?.id == r.id }
        }
        NetLog.add(
            "Looking for players: found ${renderers.size}" +
                (if (network == null) " (not on Wi-Fi)" else "") +
                (if (remembered > 0) ", $remembered at a remembered address" else "") +
                (if (reachedViaVpn.isNotEmpty()) ", ${reachedViaVpn.size} only through the VPN" else ""),
        )

        renderers
    }

    /**
     * Holds the Wi-Fi multicast lock so the responses are delivered. Released as soon as the search window ends.
     */
    private fun searchLocked(lan: Network, timeoutMs: Int): Set<String> {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Without reference counting, the single release in finally frees the lock however often
        // it was acquired.
        val lock = wifi.createMulticastLock("lanlania-ssdp").apply { setReferenceCounted(false); acquire() }
        return try {
            search(lan, timeoutMs)
        } finally {
            lock.release()
        }
    }

    /** The first Wi-Fi or Ethernet network that isn't a VPN, or null when there is none. */
    private fun localNetwork(): Network? {
        val cm = context.applicationContext.getSystemService(ConnectivityManager::class.java) ?: return null
        // First match in the order allNetworks reports.
        return cm.allNetworks.firstOrNull { network ->
            val capabilities = cm.getNetworkCapabilities(network) ?: return@firstOrNull false
            !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
        }
    }

    /** Sends the M-SEARCH and collects the distinct LOCATION urls from responses until [timeoutMs]. */
    private fun search(lan: Network, timeoutMs: Int): Set<String> {
        val msearch = (
            "M-SEARCH * HTTP/1.1\r\n" +
                "HOST: 239.255.255.250:1900\r\n" +
                "MAN: \"ssdp:discover\"\r\n" +
                "MX: 2\r\n" +
                "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n"
            ).toByteArray()

        // A set, so repeated responses from one device collapse to one entry.
        val locations = mutableSetOf<String>()
        MulticastSocket().use { socket ->
            // A MulticastSocket is a UDP socket: bindSocket() routes this whole socket through the local (Wi-Fi) network.
            lan.bindSocket(socket)

            // Also have the multicast go out of the network's own interface, when it can be found.
            val interfaceName = context.applicationContext.getSystemService(ConnectivityManager::class.java)
                ?.getLinkProperties(lan)?.interfaceName
            // A lookup failure leaves the interface to the system's choice.
            val networkInterface = interfaceName?.let { runCatching { NetworkInterface.getByName(it) }.getOrNull() }
            if (networkInterface != null) {
                // A failure here is ignored; the socket stays bound to the local network.
                runCatching { socket.networkInterface = networkInterface }
            }

            // Keeps the multicast within a couple of hops of the local network.
            socket.timeToLive = 2
            // receive() wakes every 500 ms to check the deadline, so the window can overrun by up
            // to that much.
            socket.soTimeout = 500

            // The same group and port that the app's own renderer answers on.
            val group = RendererServer.ssdpGroup
            val port = RendererServer.ssdpPort
            // Sent twice because a single UDP datagram may be lost.
            repeat(2) {
                socket.send(DatagramPacket(msearch, msearch.size, group, port))
            }
            val deadline = System.currentTimeMillis() + timeoutMs
            // Reused for every packet; datagrams longer than 2048 bytes are cut short.
            val buf = ByteArray(2048)
            while (System.currentTimeMillis() < deadline) {
                try {
                    val pkt = DatagramPacket(buf, buf.size)
                    socket.receive(pkt)
                    val response = String(pkt.data, 0, pkt.length)
                    response.lineSequence()
                        .firstOrNull { it.startsWith("LOCATION:", ignoreCase = true) }
                        ?.let { locations += it.substringAfter(':').trim() }
                } catch (_: SocketTimeoutException) {
                }
            }
        }
        return locations
    }

    /**
     * Fetches a device-description XML over [client]. Returns null if required pieces are missing (not a usable
     * MediaRenderer) or if the description is our own.
     */
    internal fun describe(client: OkHttpClient, location: String): Renderer? {
        // Throws on a network error or a malformed url; callers catch and treat it as no answer.
        val body = client.newCall(Request.Builder().url(location).build()).execute().use { it.body.string() }
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .apply { setEntityResolver { _, _ -> InputSource(StringReader("")) } } // never resolve external entities
            .parse(body.byteInputStream())
        val base = location.toHttpUrl()
        val name = doc.getElementsByTagName("friendlyName").item(0)?.textContent ?: return null
        val avControl = controlUrl(doc, base, "urn:schemas-upnp-org:service:AVTransport") ?: return null
        val udn = doc.getElementsByTagName("UDN").item(0)?.textContent?.trim().orEmpty()
        // An empty UDN never matches, so devices without one are kept.
        if (udn.isNotEmpty() && udn == ownUdn()) return null // never offer to cast to ourselves.
        val rcControl = controlUrl(doc, base, "urn:schemas-upnp-org:service:RenderingControl")
        return Renderer(name, avControl, rcControl, udn)
    }

    private fun controlUrl(doc: Document, base: HttpUrl, serviceType: String): String? {
        val services = doc.getElementsByTagName("service")
        for (i in 0 until services.length) {
            val svc = services.item(i) as Element
            val st = svc.getElementsByTagName("serviceType").item(0)?.textContent ?: continue
            // Prefix match, so any version suffix such as ":1" or ":2" is accepted.
            if (!st.startsWith(serviceType)) continue
            val url = svc.getElementsByTagName("controlURL").item(0)?.textContent ?: continue
            // A relative controlURL resolves against the LOCATION; an unresolvable one ends the
            // loop with null.
            return base.resolve(url)?.toString()
        }
        return null
    }

    private fun ownUdn(): String? {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_RECEIVER, Context.MODE_PRIVATE)
        // Prefixed with "uuid:" to match the form of a UDN; null when no id is stored.
        return prefs.getString(KEY_RECEIVER_UUID, null)?.let { "uuid:$it" }
    }

    /**
     * Locations that answered on earlier sweeps, each stored as "time|location" with the time it last answered.
     * Entries older than 30 days are dropped, and only the 10 most recent are kept.
     */
    private class KnownLocations(context: Context) {
        private val prefs = context.applicationContext.getSharedPreferences(PREFS_PLAYERS, Context.MODE_PRIVATE)

        fun load(): Map<String, Long> {
            // 30 days is 2,592,000,000 ms.
            val threshold = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000
            return prefs.getStringSet(KEY, emptySet()).orEmpty().mapNotNull { entry ->
                val stamp = entry.substringBefore('|').toLongOrNull()?.takeIf { it >= threshold } ?: return@mapNotNull null
                entry.substringAfter('|') to stamp
            }.toMap()
        }

        fun remember(answered: List<String>) {
            val now = System.currentTimeMillis()
            val carried = load()
            val seen = answered.associateWith { now }
            // Answered locations override their stored stamp with now. For example, 8 carried plus
            // 3 answered makes 11, so the oldest one is dropped.
            val recent = (carried + seen).entries.sortedByDescending { it.value }.take(10)

            prefs.edit().putStringSet(KEY, recent.map { (address, stamp) -> "$stamp|$address" }.toSet()).apply()
        }

        private companion object {
            const val KEY = "known_locations"
        }
    }

    private companion object {
        const val PREFS_PLAYERS = "players"
        const val PREFS_RECEIVER = "receiver"
        const val KEY_RECEIVER_UUID = "uuid"
    }
}
