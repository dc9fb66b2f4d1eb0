/*
 * Runs a UPnP media renderer on one LAN IPv4 address. start() finds that address, holds a Wi-Fi
 * multicast lock, opens the HTTP server socket and launches two coroutines on one shared IO scope.
 * The first coroutine accepts HTTP connections and handles each on its own coroutine: it serves
 * the description and service XML, acknowledges event subscriptions and passes SOAP control
 * actions to the backend. The second keeps an SSDP socket open, answers searches and schedules
 * periodic announcements. The address, current SSDP socket and persisted uuid are shared by these
 * loops, sendNotify and stop(), which sends byebye before it closes anything and then cancels the
 * scope.
 */
package app.lanlania.upnp

import android.content.Context
import android.net.wifi.WifiManager
import app.lanlania.data.NetLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID

/**
 * UPnP/DLNA MediaRenderer: SSDP discovery plus the device description and the
 * AVTransport, RenderingControl and ConnectionManager endpoints. The HTTP server
 * listens on port 49300, or on an OS-assigned port if that one is already taken.
 *
 * SSDP: we join 239.255.255.250:1900 and answer M-SEARCH; we also multicast
 * alive/byebye notifications via [sendNotify] below.
 */
class RendererServer(
    context: Context,
    private val friendlyName: () -> String,
    private val backend: RendererBackend
) {
    private val appContext = context.applicationContext
    val deviceTypes: List<String>
    /**
     * With a SupervisorJob, a failure in one child (one connection, one loop) does not cancel its
     * siblings, while scope.cancel() in stop() ends all of them together.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val uuid: String

    init {
        // The uuid is stored in the "receiver" preferences so the device keeps the same identity
        // across restarts; on first run a random one is generated and written with apply(), which
        // does not wait for the write.
        val prefs = appContext.getSharedPreferences("receiver", Context.MODE_PRIVATE)
        uuid = prefs.getString("uuid", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("uuid", it).apply() }
        // Announced device and service types; each is advertised individually
        // over SSDP with a uuid-prefixed USN.
        deviceTypes = listOf(
            "upnp:rootdevice",
            "uuid:$uuid",
            "urn:schemas-upnp-org:device:MediaRenderer:1",
            "urn:schemas-upnp-org:service:AVTransport:1",
            "urn:schemas-upnp-org:service:RenderingControl:1",
            "urn:schemas-upnp-org:service:ConnectionManager:1"
        )
    }

    /**
     * Set by start() and ssdpLoop, read by sendNotify and stop(); ssdp is replaced each time
     * ssdpLoop reopens its socket, so it always refers to the latest one.
     */
    private var multicastLock: WifiManager.MulticastLock? = null
    private var address: InetAddress? = null
    private var http: ServerSocket? = null
    private var ssdp: MulticastSocket? = null

    /**
     * Null until start() has found an address.
     */
    val hostAddress: String? get() = address?.hostAddress

    /**
     * Returns false with nothing opened or locked when no usable IPv4 address exists; otherwise
     * returns true as soon as both loops are launched, before any socket has accepted traffic.
     */
    fun start(): Boolean {
        val local = findWifiAddress() ?: return false
        address = local
        // Without this, Android's Wi-Fi stack may filter the 239.255.255.250
        // SSDP multicast before it ever reaches us.
        val wifi = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The lock is not reference counted, so the single release() in stop() frees it however
        // many times acquire() ran.
        multicastLock = wifi.createMulticastLock("lanlania-receiver").apply { setReferenceCounted(false); acquire() }
        val server = try { ServerSocket(PORT, 20, local) } catch (_: IOException) {
            ServerSocket(0, 20, local) // fall back to an OS-assigned port
        }
        http = server
        scope.launch { server.acceptLoop() }
        // The port actually bound, 49300 or the fallback, is handed on so every LOCATION URL in
        // answers and announcements points at the live server.
        scope.launch { ssdpLoop(local, server.localPort) }
        return true
    }

    fun stop() {
        // Byebye must go out before the SSDP socket is closed and nulled, since sendNotify returns
        // without sending once ssdp is null; port 0 is used if no HTTP server exists.
        runCatching { sendNotify("ssdp:byebye", http?.localPort ?: 0) }
        runCatching { http?.close() }
        runCatching { ssdp?.close() }
        runCatching { multicastLock?.release() }
        http = null; ssdp = null
        scope.cancel()
    }

    /**
     * The announcer runs concurrently with the socket loop below; a notify that fires before the
     * first socket is open finds ssdp null and sends nothing.
     */
    private suspend fun ssdpLoop(local: InetAddress, port: Int) {
        // Announce alive three times (after 1, 3 and 5 s), then every 10 minutes,
        // well within the 1800 s max-age.
        scope.launch {
            // The delays run in sequence, 1000, 3000 and 5000 ms for it = 0, 1, 2, so the three
            // sends land about 1, 4 and 9 s after the loop starts.
            repeat(3) { delay(1000L + it * 2000L); runCatching { sendNotify("ssdp:alive", port) } }
            while (isActive) { delay(600_000L); runCatching { sendNotify("ssdp:alive", port) } }
        }
        // The answer loop blocks until its socket fails; reopen it so a socket
        // dying when an interface flaps is a retry, not a dead receiver.
        while (scope.isActive) {
            // Opening can fail, for example when no interface matches the address; the failure is
            // logged and retried after 5 s.
            val socket = runCatching { openSsdpSocket(local) }
                .onFailure { NetLog.add("Receiver: couldn't listen for searches (${it.message}), trying again") }
                .getOrNull()
            if (socket == null) { delay(5000); continue }
            // Published so that sendNotify and stop() use this socket.
            ssdp = socket
            // Blocks until a receive fails, which includes the 300 s timeout, or the scope is
            // cancelled.
            answerSearches(socket, local, port)
            runCatching { socket.close() }
            // After stop() the scope is inactive, so the loop ends quietly without logging or
            // waiting.
            if (scope.isActive) {
                NetLog.add("Receiver: stopped hearing searches, listening again")
                delay(2000)
            }
        }
    }

    /** The SSDP multicast group socket, bound to our NIC. */
    private fun openSsdpSocket(local: InetAddress): MulticastSocket {
        // A MulticastSocket created with a null address starts unbound.
        val socket = MulticastSocket(null) // so setReuseAddress takes effect before bind()
        socket.reuseAddress = true
        // Binds the wildcard address on the SSDP port; reuseAddress lets other SSDP listeners on
        // the same device share that port.
        socket.bind(InetSocketAddress(ssdpPort))
        // Small hop limit: our answers are for this Wi-Fi network or the
        // phone's own hotspot, not the internet.
        socket.timeToLive = 2
        // If joining or choosing the interface fails, the socket is closed before rethrowing so a
        // failed attempt does not keep the port; ssdpLoop catches the error and retries.
        try {
            val nic = NetworkInterface.getByInetAddress(local)
                ?: error("no network interface for ${local.hostAddress}")
            // A group pointed at this machine (as the tests do) is no group to join.
            if (ssdpGroup.isMulticastAddress) socket.joinGroup(InetSocketAddress(ssdpGroup, ssdpPort), nic)
            // Send our own answers and notifications out the same interface.
            socket.setNetworkInterface(nic)
        } catch (e: Exception) {
            socket.close()
            throw e
        }
        // A receive that sees no datagram for 300 s throws, answerSearches treats that as the end,
        // and ssdpLoop reopens the socket.
        socket.soTimeout = 300_000 // dead-socket watchdog for a Wi-Fi that flapped silently
        return socket
    }

    /** Replies to M-SEARCHes for our device and service types until the socket
        closes or a receive fails (e.g. when its interface drops or the socket
        times out). */
    private fun answerSearches(socket: MulticastSocket, local: InetAddress, port: Int) {
        // One buffer is reused for every packet; a datagram longer than 2048 bytes is cut off, and
        // pkt.length limits the text to the bytes actually received.
        val buf = ByteArray(2048)
        while (scope.isActive && !socket.isClosed) {
            val pkt = DatagramPacket(buf, buf.size)
            try { socket.receive(pkt) } catch (_: Exception) { break }
            val data = String(pkt.data, 0, pkt.length)
            // NOTIFY traffic, including our own announcements, and any other non-search datagrams
            // are ignored.
            if (!data.startsWith("M-SEARCH")) continue
            // The ST header is matched case-insensitively on any line and its value is trimmed; a
            // search without ST gets no reply.
            val st = Regex("(?im)^ST:\\s*(.+?)\\s*$").find(data)?.groupValues?.get(1) ?: continue
            // Example: ST "urn:schemas-upnp-org:service:AVTransport:1" yields one reply and
            // "ssdp:all" yields six, while an unknown type yields an empty list and therefore
            // silence.
            val targets = if (st == "ssdp:all") deviceTypes else deviceTypes.filter { it.equals(st, true) }
            val loc = "http://${local.hostAddress}:$port/desc.xml"
            for (type in targets) {
                // The "uuid:..." entry serves as its own USN; every other type becomes
                // "uuid:<uuid>::<type>", for example "uuid:<uuid>::upnp:rootdevice".
                val usn = if (type.startsWith("uuid:")) type else "uuid:$uuid::$type"
                val msg = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n" +
                    "LOCATION: $loc\r\nSERVER: Android UPnP/1.0 Lanlania/1.0\r\n" +
                    "ST: $type\r\nUSN: $usn\r\n\r\n"
                val bytes = msg.toByteArray()
                // Replies go unicast to the searcher's address and port; a failed send is dropped
                // and the remaining types are still sent.
                runCatching { socket.send(DatagramPacket(bytes, bytes.size, pkt.address, pkt.port)) }
            }
        }
    }

    /**
     * Sends one NOTIFY per advertised type to the group. Byebye leaves out the CACHE-CONTROL,
     * LOCATION and SERVER headers. A send exception aborts the remaining types and reaches the
     * caller, and each caller wraps the call in runCatching.
     */
    private fun sendNotify(subtype: String, port: Int) {
        val s = ssdp ?: return
        val local = address ?: return
        val group = ssdpGroup
        for (type in deviceTypes) {
            val usn = if (type.startsWith("uuid:")) type else "uuid:$uuid::$type"
            // The HOST header is fixed text and does not follow a ssdpGroup or ssdpPort setting.
            val b = StringBuilder("NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n")
            if (subtype == "ssdp:alive") {
                b.append("CACHE-CONTROL: max-age=1800\r\nLOCATION: http://${local.hostAddress}:$port/desc.xml\r\n")
                b.append("SERVER: Android UPnP/1.0 Lanlania/1.0\r\n")
            }
            b.append("NT: $type\r\nNTS: $subtype\r\nUSN: $usn\r\n\r\n")
            val bytes = b.toString().toByteArray()
            s.send(DatagramPacket(bytes, bytes.size, group, ssdpPort))
        }
    }

    /**
     * Returns once accept() throws, as it does after stop() closes the server; each client runs on
     * its own coroutine, and any error in handling it is swallowed so the loop continues.
     */
    private suspend fun ServerSocket.acceptLoop() {
        while (scope.isActive && !isClosed) {
            val client = try { accept() } catch (_: Exception) { return }
            scope.launch { runCatching { handle(client) } }
        }
    }

    /**
     * Header names are lowercased by readRequest; the body is the raw text of at most
     * Content-Length bytes.
     */
    private class Request(val method: String, val path: String, val headers: Map<String, String>, val body: String)

    private fun readRequest(input: InputStream): Request? {
        // Read headers up to \r\n\r\n
        val head = ByteArrayOutputStream()
        /**
         * tail shifts in each byte, so it holds the last four bytes read; the result is null on
         * end of stream before the blank line or once the header block exceeds 65536 bytes.
         */
        var tail = 0
        while (true) {
            val b = input.read()
            if (b < 0) return null
            head.write(b)
            tail = (tail shl 8) or b
            if (tail == 0x0D0A0D0A) break
            if (head.size() > 65536) return null
        }
        /**
         * The trailing CRLFs split into empty strings, and the contains(":") filter below removes
         * them along with any malformed lines.
         */
        val lines = head.toString("UTF-8").split("\r\n")
        val requestLine = lines.first().split(" ")
        val method = requestLine[0]
        /**
         * The query string is dropped, and a request line without a target becomes "/".
         */
        val path = requestLine.getOrElse(1) { "/" }.substringBefore('?')
        val headers = lines.drop(1).filter { it.contains(":") }
            .associate { it.substringBefore(":").trim().lowercase() to it.substringAfter(":").trim() }
        /**
         * A missing, unparsable or negative Content-Length counts as 0, so no body is read.
         */
        val length = (headers["content-length"]?.toIntOrNull() ?: 0).coerceAtLeast(0)
        // Grow the body buffer as bytes actually arrive rather than trusting the declared length.
        val body = ByteArrayOutputStream()
        val chunk = ByteArray(8192)
        while (body.size() < length) {
            // Each read asks for at most what remains of the declared length; at end of stream the
            // loop stops and the shorter body is used as is.
            val n = input.read(chunk, 0, minOf(chunk.size, length - body.size()))
            if (n < 0) break
            body.write(chunk, 0, n)
        }
        return Request(method, path, headers, String(body.toByteArray()))
    }

    /**
     * Routing order matters: the four XML paths answer whatever the method, SUBSCRIBE and
     * UNSUBSCRIBE are accepted on any other path, and only then are POSTs under /ctl/ treated as
     * SOAP.
     */
    private fun handle(socket: Socket) {
        socket.use {
            it.soTimeout = 15_000 // a stalled control point must not pin this worker forever
            // A request that could not be read closes the connection without any reply.
            val req = readRequest(it.getInputStream()) ?: return@use
            val out = it.getOutputStream()
            when {
                req.path == "/desc.xml" -> send(out, req, 200, RendererXml.description(friendlyName(), uuid))
                req.path == "/av.xml" -> send(out, req, 200, RendererXml.avTransportScpd())
                req.path == "/rc.xml" -> send(out, req, 200, RendererXml.renderingControlScpd())
                req.path == "/cm.xml" -> send(out, req, 200, RendererXml.connectionManagerScpd())
                req.method == "SUBSCRIBE" -> {
                    // A fresh SID is issued for each SUBSCRIBE and is not stored anywhere in this
                    // class.
                    val sid = "uuid:${UUID.randomUUID()}"
                    send(out, req, 200, "", extraHeaders = "SID: $sid\r\nTIMEOUT: Second-1800\r\n")
                }
                req.method == "UNSUBSCRIBE" -> send(out, req, 200, "")
                req.method == "POST" && req.path.startsWith("/ctl/") -> {
                    // For example, a SOAPACTION of
                    // "\"urn:schemas-upnp-org:service:AVTransport:1#Play\"" becomes "Play"; a
                    // missing header gives "", which matches no action.
                    val action = req.headers["soapaction"]?.trim('"')?.substringAfter('#') ?: ""
                    val service = req.path.removePrefix("/ctl/")
                    val args = RendererXml.arguments(req.body)
                    try {
                        val response = when (service) {
                            "av" -> avTransport(action, args)
                            "rc" -> renderingControl(action, args)
                            "cm" -> connectionManager(action)
                            else -> null
                        } ?: return@use send(out, req, 500, RendererXml.fault(401, "Invalid Action"))
                        // A null result means an unknown service or action and was already
                        // answered with UPnP error 401; an empty list produces a response with no
                        // output arguments.
                        send(out, req, 200, RendererXml.response(RendererXml.serviceType(service), action, response))
                    } catch (_: Exception) {
                        // Any exception thrown by the backend or by argument handling becomes UPnP
                        // error 501.
                        send(out, req, 500, RendererXml.fault(501, "Action Failed"))
                    }
                }
                else -> send(out, req, 404, "Not found", contentType = "text/plain")
            }
        }
    }

    private fun send(out: OutputStream, req: Request, status: Int, body: String,
                     contentType: String = "text/xml; charset=\"utf-8\"", extraHeaders: String = "") {
        val bytes = body.toByteArray()
        // Only 200 and 404 have their own reason phrases; every other status is sent as "Internal
        // Server Error".
        val reason = if (status == 200) "OK" else if (status == 404) "Not Found" else "Internal Server Error"
        val head = "HTTP/1.1 $status $reason\r\n" +
            "Content-Type: $contentType\r\nContent-Length: ${bytes.size}\r\n" +
            extraHeaders +
            "Server: Android UPnP/1.0 Lanlania/1.0\r\nConnection: close\r\n\r\n"
        out.write(head.toByteArray())
        // A HEAD request gets the same Content-Length as the full response but no body.
        if (req.method != "HEAD") out.write(bytes)
        out.flush()
    }

    // ── Actions ─────────────────────────────────────────────────────────────

    private fun avTransport(action: String, a: Map<String, String>): List<Pair<String, String>>? = when (action) {
        "SetAVTransportURI" -> { backend.setUri(a["CurrentURI"].orEmpty(), a["CurrentURIMetaData"].orEmpty()); emptyList() }
        "SetNextAVTransportURI" -> { backend.setNextUri(a["NextURI"].orEmpty(), a["NextURIMetaData"].orEmpty()); emptyList() }
        "Play" -> { backend.play(); emptyList() }
        "Pause" -> { backend.pause(); emptyList() }
        "Stop" -> { backend.stop(); emptyList() }
        "Next" -> { backend.next(); emptyList() }
        "Previous" -> { backend.previous(); emptyList() }
        "Seek" -> {
            // Only REL_TIME and ABS_TIME targets cause a seek; other units still return success
            // with no effect.
            val unit = a["Unit"].orEmpty(); val target = a["Target"].orEmpty()
            if (unit == "REL_TIME" || unit == "ABS_TIME") backend.seekTo(RendererXml.parseTime(target))
            emptyList()
        }
        "GetTransportInfo" -> listOf(
            "CurrentTransportState" to backend.status().transportState,
            "CurrentTransportStatus" to "OK",
            "CurrentSpeed" to "1"
        )
        "GetPositionInfo" -> {
            // Track is "1" whenever a URI is set and "0" otherwise; RelTime and AbsTime both
            // report the same playback position.
            val s = backend.status()
            listOf(
                "Track" to (if (s.uri.isNotEmpty()) "1" else "0"),
                "TrackDuration" to RendererXml.formatTime(s.durationMs),
                "TrackMetaData" to s.metadata,
                "TrackURI" to s.uri,
                "RelTime" to RendererXml.formatTime(s.positionMs),
                "AbsTime" to RendererXml.formatTime(s.positionMs),
                "RelCount" to "2147483647",
                "AbsCount" to "2147483647"
            )
        }
        "GetMediaInfo" -> {
            // NrTracks follows the same rule as Track: "1" when a current URI exists.
            val s = backend.status()
            listOf(
                "NrTracks" to (if (s.uri.isNotEmpty()) "1" else "0"),
                "MediaDuration" to RendererXml.formatTime(s.durationMs),
                "CurrentURI" to s.uri,
                "CurrentURIMetaData" to s.metadata,
                "NextURI" to s.nextUri,
                "NextURIMetaData" to s.nextMetadata,
                "PlayMedium" to "NETWORK",
                "RecordMedium" to "NOT_IMPLEMENTED",
                "WriteStatus" to "NOT_IMPLEMENTED"
            )
        }
        "GetTransportSettings" -> listOf("PlayMode" to "NORMAL", "RecQualityMode" to "NOT_IMPLEMENTED")
        "GetDeviceCapabilities" -> listOf("PlayMedia" to "NETWORK", "RecMedia" to "NOT_IMPLEMENTED", "RecQualityModes" to "NOT_IMPLEMENTED")
        "SetPlayMode" -> emptyList()
        "GetCurrentTransportActions" -> listOf("Actions" to "Play,Pause,Stop,Seek,Next,Previous")
        else -> null
    }

    /**
     * A missing or non-numeric DesiredVolume sets the volume to 0; DesiredMute counts as on only
     * for "1" or, case-insensitively, "true".
     */
    private fun renderingControl(action: String, a: Map<String, String>): List<Pair<String, String>>? = when (action) {
        "SetVolume" -> { backend.setVolumePercent(a["DesiredVolume"]?.toIntOrNull() ?: 0); emptyList() }
        "GetVolume" -> listOf("CurrentVolume" to backend.volumePercent().toString())
        "SetMute" -> { backend.setMuted(a["DesiredMute"] == "1" || a["DesiredMute"].equals("true", true)); emptyList() }
        "GetMute" -> listOf("CurrentMute" to (if (backend.isMuted()) "1" else "0"))
        "ListPresets" -> listOf("CurrentPresetNameList" to "FactoryDefaults")
        "SelectPreset" -> emptyList()
        else -> null
    }

    /**
     * Source is empty and only Sink is listed, and exactly one connection, ID 0, is reported with
     * Direction Input.
     */
    private fun connectionManager(action: String): List<Pair<String, String>>? = when (action) {
        "GetProtocolInfo" -> listOf("Source" to "", "Sink" to RendererXml.sinkProtocols)
        "GetCurrentConnectionIDs" -> listOf("ConnectionIDs" to "0")
        "GetCurrentConnectionInfo" -> listOf(
            "RcsID" to "0", "AVTransportID" to "0", "ProtocolInfo" to "",
            "PeerConnectionManager" to "", "PeerConnectionID" to "-1",
            "Direction" to "Input", "Status" to "OK"
        )
        else -> null
    }

    /**
     * findWifiAddress: an override that does not resolve to IPv4 falls through to the scan. The
     * descending sort on a boolean puts wlan interfaces first and keeps the other order, and
     * site-local means the 10/8, 172.16/12 and 192.168/16 ranges.
     */
    companion object {
        private const val PORT = 49300

        /** The SSDP group and port; settings only so that tests can point them at this machine. */
        internal val ssdpGroup: InetAddress get() = InetAddress.getByName(System.getProperty("lanlania.ssdp.group", "239.255.255.250"))
        /**
         * Both settings are read again on every access, so a changed property applies the next
         * time a socket opens; a non-numeric port value throws.
         */
        internal val ssdpPort: Int get() = System.getProperty("lanlania.ssdp.port", "1900").toInt()

        /** Prefers wlan* interfaces and returns the first site-local IPv4 address found, unless
         *  the lanlania.lan.address setting names the address to use. */
        fun findWifiAddress(): Inet4Address? = System.getProperty("lanlania.lan.address")?.let { InetAddress.getByName(it) as? Inet4Address } ?:
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { it.isUp && !it.isLoopback }
                .sortedByDescending { it.name.startsWith("wlan") }
                .flatMap { it.inetAddresses.toList() }
                .filterIsInstance<Inet4Address>()
                .firstOrNull { it.isSiteLocalAddress }
    }
}
