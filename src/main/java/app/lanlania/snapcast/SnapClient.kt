package app.lanlania.snapcast

import android.os.Build
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject

/**
 * A client for the Snapcast protocol, so that this phone plays in lockstep
 * with other Snapcast clients.
 *
 * It connects to a `snapserver` on the local network that [findServer] names.
 * PCM is the only codec we accept.
 *
 * The whole thing runs on its own threads and reconnects on its own, so a
 * server that starts late or restarts mid-song simply gets us back into sync.
 */
internal class SnapClient(
    private val id: String,
    private val name: () -> String,
    private val player: SnapPlayer,
    private val sync: TimeSync,
    private val findServer: () -> String?,
    private val onStatus: (status: String, host: String?) -> Unit,
) {

    @Volatile private var running = false
    @Volatile private var socket: Socket? = null
    private var thread: Thread? = null

    fun start() {
        if (running) return
        running = true
        thread = Thread({ run() }, "snapcast-client")
            .apply { start() }
    }

    fun stop() {
        running = false
        // Closing the socket unblocks a pending read; the interrupt wakes pause().
        runCatching { socket?.close() }
        thread?.interrupt()
        runCatching { thread?.join(1500) }
        thread = null
    }

    private fun run() {
        // The outer loop owns reconnecting. The inner session ends by
        // throwing, or returning when we are asked to stop.
        while (running) {
            onStatus("Looking for the multi-room server…", null)
            val host = runCatching { findServer() }.getOrNull()
            if (host == null) {
                onStatus("No multi-room server found on this network", null)
                if (!pause(10_000)) return
                continue
            }
            try {
                session(host)
            } catch (e: Exception) {
                // After stop() the exception comes from our own socket close, so it is not
                // reported as a lost connection.
                if (!running) return
                onStatus("Lost the connection to $host, trying again", host)
            } finally {
                runCatching { socket?.close() }
                socket = null
                // Queued audio and the clock offset belong to the old server and must not carry
                // over.
                player.clear()
                sync.reset()
            }
            if (!pause(3_000)) return
        }
    }

    /** Sleeps, returning false if we were asked to stop or interrupted in the meantime. */
    private fun pause(ms: Long): Boolean {
        return try {
            // Returns running so a stop() during the sleep still ends the loop.
            Thread.sleep(ms); running
        } catch (e: InterruptedException) {
            false
        }
    }

    // ── One connection ────────────────────────────────────────────────────────

    private fun session(host: String) {
        // Stored in the field so stop() can close it from another thread.
        val socket = Socket().also { this.socket = it }
        socket.tcpNoDelay = true
        socket.connect(InetSocketAddress(host, PORT), 5000)
        // Time replies come about once a second, so 15 s of silence means the server is gone; the
        // read times out and we reconnect.
        socket.soTimeout = 15_000

        val out = socket.getOutputStream()
        val input = DataInputStream(socket.getInputStream().buffered(64 * 1024))
        var sent = 1

        // The handshake: who we are.
        val hello = JSONObject()
            .put("Arch", Build.SUPPORTED_ABIS.firstOrNull() ?: "android")
            .put("ClientName", "Lanlania")
            .put("HostName", name())
            .put("ID", id)
            .put("Instance", 1)
            .put("MAC", "00:00:00:00:00:00")
            .put("OS", "Android " + Build.VERSION.RELEASE)
            .put("SnapStreamProtocolVersion", 2)
            .put("Version", "0.31.0")
        send(out, SnapProtocol.encode(SnapProtocol.HELLO, sent++, SnapProtocol.lengthPrefixed(hello.toString())))

        onStatus("Connected to $host", host)

        // Work out the clock difference, first often and then once a second.
        val clock = Thread({
            var n = 0
            try {
                while (running && !socket.isClosed) {
                    send(out, SnapProtocol.timeRequest(sent++))
                    // About one second of rapid samples (20 × 50 ms) settles the offset quickly,
                    // then one per second keeps it current.
                    Thread.sleep(if (++n < 20) 50 else 1_000)
                }
            } catch (e: Exception) {
                // Closing the socket makes the blocking read in session throw, ending the session.
                runCatching { socket.close() }
            }
        }, "snapcast-time").apply { start() }

        try {
            while (running) {
                val message = SnapProtocol.read(input)
                handle(message, host)
            }
        } finally {
            clock.interrupt()
        }
    }

    private fun send(out: OutputStream, bytes: ByteArray) {
        // The clock thread and the handshake share this stream, and the lock keeps their messages
        // from interleaving.
        synchronized(out) {
            out.write(bytes)
            out.flush()
        }
    }

    private fun handle(message: SnapProtocol.Message, host: String) {
        val payload = message.payload
        when (message.type) {
            SnapProtocol.CODEC_HEADER -> {
                val codec = SnapProtocol.readString(payload)
                if (codec != "pcm") {
                    onStatus("The server sends $codec; set codec = pcm in snapserver.conf", host)
                    throw IllegalStateException("unsupported codec $codec")
                }
                val headerLength = payload.int
                // Checked before allocating, so a corrupt length throws and the session
                // reconnects.
                check(headerLength in 0..payload.remaining()) { "bad codec header length $headerLength" }
                val header = ByteArray(headerLength)
                payload.get(header)
                // In the WAV header the channels sit at byte 22, the sample
                // rate at 24 and the bits per sample at 34.
                val wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
                wav.position(22)
                val channels = wav.short.toInt()
                val sampleRate = wav.int
                wav.position(34)
                val bitsPerSample = wav.short.toInt()
                // Chunks are decoded as shorts, so only 16-bit samples can be played.
                if (bitsPerSample != 16) {
                    onStatus("The server sends ${bitsPerSample}-bit audio; set sampleformat to …:16:2", host)
                    throw IllegalStateException("unsupported sample format $bitsPerSample bits")
                }
                player.configure(sampleRate, channels)
            }
            SnapProtocol.WIRE_CHUNK -> {
                // Seconds and microseconds become one Long in microseconds, e.g. 3 s and 250000 µs
                // give 3_250_000; the L keeps the product from overflowing Int.
                val atUs = payload.int * 1_000_000L + payload.int
                val size = payload.int
                check(size in 0..payload.remaining()) { "bad chunk size $size" }
                // Samples are 16-bit, so size bytes hold size / 2 shorts; an odd trailing byte is
                // dropped.
                val shorts = ShortArray(size / 2)
                payload.asShortBuffer().get(shorts)
                player.offer(atUs, shorts)
            }
            SnapProtocol.TIME -> {
                val clientToServerUs = payload.int * 1_000_000L + payload.int
                val serverToClientUs = message.receivedUs - message.sentUs
                sync.add(clientToServerUs, serverToClientUs)
            }
            SnapProtocol.SERVER_SETTINGS -> {
                val json = JSONObject(SnapProtocol.readString(payload))
                player.bufferMs = json.optInt("bufferMs", 1000)
                player.latencyMs = json.optInt("latency", 0)
                player.setVolume(json.optInt("volume", 100), json.optBoolean("muted", false))
            }
            else -> Unit
        }
    }

    private companion object {
        const val PORT = 1704
    }
}
