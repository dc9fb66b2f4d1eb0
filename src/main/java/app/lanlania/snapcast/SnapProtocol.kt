/*
 * Frames messages: encode writes the 26-byte little-endian header, stamped with the local clock,
 * followed by the payload. read parses that header back, keeps only the type and sent stamp, then
 * reads exactly the declared payload. lengthPrefixed and readString are the matching writer and
 * reader for 4-byte-length UTF-8 strings inside payloads.
 */
package app.lanlania.snapcast

import java.io.DataInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.text.Charsets

/**
 * Just enough of the Snapcast wire format to join a stream: a 26-byte little
 * endian base header, then a typed payload.
 */
object SnapProtocol {
    const val WIRE_CHUNK = 2
    const val CODEC_HEADER = 1
    const val SERVER_SETTINGS = 3
    const val TIME = 4
    const val HELLO = 5

    class Message(
        val type: Int,
        /** `sent` stamp from the message header. */
        val sentUs: Long,
        val receivedUs: Long,
        val payload: ByteBuffer,
    )

    private const val HEADER_SIZE = 26
    private const val MAX_PAYLOAD = 8 * 1024 * 1024

    /**
     * Monotonic rather than wall-clock time, so these values only make sense as differences or
     * shifted by an offset such as TimeSync.diffUs.
     */
    fun nowUs(): Long = System.nanoTime() / 1000

    fun encode(type: Int, id: Int, payload: ByteArray): ByteArray {
        val now = nowUs()
        val buf = ByteBuffer.allocate(HEADER_SIZE + payload.size).order(ByteOrder.LITTLE_ENDIAN)
        buf.putShort(type.toShort())
        buf.putShort(id.toShort())
        buf.putShort(0) // refers_to
        // Splits the stamp into seconds and microseconds, e.g. 3_250_000 becomes 3 and 250_000.
        buf.putInt((now / 1_000_000).toInt())
        buf.putInt((now % 1_000_000).toInt())
        buf.putInt(0) // received.sec
        buf.putInt(0) // received.usec
        buf.putInt(payload.size)
        buf.put(payload)
        return buf.array()
    }

    @Throws(IOException::class)
    fun read(input: DataInputStream): Message {
        val header = ByteArray(HEADER_SIZE)
        input.readFully(header)
        val buf = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        val type = buf.short.toInt() and 0xffff
        buf.short // id
        buf.short // refers_to
        // The left read runs first, so seconds are consumed before microseconds; 3 and 250_000
        // give 3_250_000.
        val sentUs = buf.int * 1_000_000L + buf.int
        buf.int // received.sec
        buf.int // received.usec
        val size = buf.int
        // Checked before allocating the payload array; a bad size throws IllegalArgumentException,
        // not IOException.
        require(size in 0..MAX_PAYLOAD) { "message of $size bytes" }
        val payload = ByteArray(size).also { input.readFully(it) }
        return Message(type, sentUs, nowUs(), ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN))
    }

    fun lengthPrefixed(text: String): ByteArray {
        val bytes = text.toByteArray(Charsets.UTF_8)
        return ByteBuffer.allocate(4 + bytes.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(bytes.size).put(bytes).array()
    }

    fun readString(buf: ByteBuffer): String {
        // Advances buf past the length and its n bytes, matching what lengthPrefixed writes.
        val n = buf.int
        val bytes = ByteArray(n).also { buf.get(it) }
        return String(bytes, Charsets.UTF_8)
    }

    /** A time request with a zeroed 8-byte payload. */
    fun timeRequest(id: Int): ByteArray = encode(TIME, id, ByteArray(8))
}
