package app.lanlania.snapcast

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTimestamp
import android.media.AudioTrack
import android.os.Process
import android.util.Log
import java.util.concurrent.LinkedBlockingDeque
import kotlin.math.abs
import kotlin.math.pow

/** Samples stamped with the server time of their first frame. */
private class Chunk(val serverUs: Long, val samples: ShortArray) {
    /** First frame not yet played. */
    var pos = 0
}

/**
 * Plays the synced PCM stream. Chunks stamped with server time queue up; a thread
 * feeds the speaker aligned so each frame leaves as its server timestamp comes due.
 */
class SnapPlayer(
    private val sync: TimeSync,
    private val onStreamStart: () -> Unit,
) {
    private val queue = LinkedBlockingDeque<Chunk>()

    @Volatile
    private var rate = 0

    @Volatile
    private var channels = 0

    @Volatile
    private var gain = 1f

    /** Playback buffer, ms. */
    @Volatile
    var bufferMs = 1000

    /** Extra output latency, ms. */
    @Volatile
    var latencyMs = 0

    /** Whether the track may be opened and played. */
    @Volatile
    var allowed = false

    /** True once audio has been written to the open track. */
    @Volatile
    var playing = false
        private set

    /** Local time the last chunk arrived. */
    @Volatile
    private var lastChunkUs = 0L

    @Volatile
    private var resetRequested = false

    @Volatile
    private var running = false

    private var thread: Thread? = null
    private var track: AudioTrack? = null

    /** Frames handed to the AudioTrack since it opened. */
    private var written = 0L

    fun setVolume(percent: Int, muted: Boolean) {
        // Cubic curve from slider percent to gain.
        gain = if (muted) 0f else (percent.coerceIn(0, 100) / 100.0).pow(3).toFloat()
        runCatching { track?.setVolume(gain) }
    }

    /** (Re)configure for a stream's format; the track reopens on the next loop. */
    fun configure(sampleRate: Int, channelCount: Int) {
        if (sampleRate == rate && channelCount == channels) return
        // Queued chunks are in the old format and must not be played at the new rate.
        queue.clear()
        rate = sampleRate
        channels = channelCount
        // The audio thread releases the track itself on its next pass.
        resetRequested = true
    }

    fun offer(serverUs: Long, samples: ShortArray) {
        val now = SnapProtocol.nowUs()
        // A gap longer than IDLE_US since the previous chunk marks a new stream. Leftover audio is
        // then cleared so it cannot play ahead of it.
        val started = now - lastChunkUs > IDLE_US
        lastChunkUs = now
        if (started) queue.clear()
        queue.offer(Chunk(serverUs, samples))
        // Cap the queue, dropping the oldest chunks.
        while (queue.size > MAX_CHUNKS) queue.poll()
        if (started) onStreamStart()
    }

    fun clear() {
        queue.clear()
        resetRequested = true
    }

    fun start() {
        if (running) return
        running = true
        thread = Thread(::loop, "snapcast-audio").also { it.start() }
    }

    fun stop() {
        running = false
        thread?.interrupt()
        runCatching { thread?.join(1500) }
        thread = null
        releaseTrack()
        queue.clear()
    }

    private fun loop() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        while (running) {
            try {
                if (resetRequested) {
                    resetRequested = false
                    releaseTrack()
                }
                val sr = rate
                val ch = channels
                val stale = SnapProtocol.nowUs() - lastChunkUs > IDLE_US
                if (!allowed || sr == 0 || !sync.ready || (stale && queue.isEmpty())) {
                    // The track is kept open while only sync or format is pending. It is released
                    // when playback is disallowed or the stream goes idle.
                    if (track != null && (!allowed || stale)) releaseTrack()
                    // While playback is disallowed, expired chunks are still dropped, so playback
                    // resumes at the current point of the stream.
                    if (!allowed) dropLate(sr)
                    Thread.sleep(10)
                    continue
                }
                val track = track ?: openTrack(sr, ch)
                step(track, sr, ch)
            } catch (e: InterruptedException) {
                break
            } catch (e: Exception) {
                releaseTrack()
                runCatching { Thread.sleep(200) }
            }
        }
        releaseTrack()
    }

    private fun step(track: AudioTrack, sr: Int, ch: Int) {
        // 48000 Hz gives 480 frames per write.
        val block = sr / 100 // 10 ms per write
        val playAt = nextFramePlayTime(track, sr)
        if (playAt == null) {
            // No timing yet: prime the track with silence.
            writeSilence(track, block, ch)
            return
        }
        // A frame leaves the speaker at `playAt` on our clock; shifted into server
        // time (less the buffer, plus the latency) it is compared with the head chunk.
        val targetLocal = sync.diffUs - bufferMs * 1000L + latencyMs * 1000L
        val head = queue.peek()
        if (head == null) {
            writeSilence(track, block, ch)
            return
        }
        // Server time of the head's next unplayed frame. For example, pos 4800 at 48000 Hz adds
        // 100 ms to the chunk's stamp.
        val chunkServer = head.serverUs + head.pos * 1_000_000L / sr
        // A positive error means the head chunk is not yet due, so we are ahead. A negative error
        // means it is overdue.
        val errorUs = chunkServer - (playAt + targetLocal)
        report(errorUs)

        if (errorUs < -HARD_US) {
            // We're well behind: shed frames until back on the timeline.
            skipFrames((-errorUs * sr / 1_000_000L).toInt())
            return
        }
        if (errorUs > HARD_US) {
            // Pad at most one block so the error is measured again within 10 ms. At least one
            // frame is written so the loop always advances.
            val pad = (errorUs * sr / 1_000_000L).toInt().coerceAtLeast(1)
            writeSilence(track, pad.coerceAtMost(block), ch)
            return
        }
        // Small errors: take up to two frames fewer (ahead) or more (behind) and
        // stretch them to a full block.
        val speed = when {
            errorUs > 5_000L -> 2
            errorUs > 1_000L -> 1
            errorUs < -5_000L -> -2
            errorUs < -1_000L -> -1
            else -> 0
        }
        val frames = block - speed
        val read = ShortArray(frames * ch)
        val taken = takeFrames(read, frames, ch)
        val out = when {
            // copyOf fills the missing frames with zeros, so a full block is still written and
            // `written` stays in step.
            taken < frames -> read.copyOf(block * ch) // mid-stream gap ran dry: pad silence
            speed != 0 -> stretch(read, frames, block, ch)
            else -> read
        }
        write(track, out, ch)
    }

    private fun report(errorUs: Long) {
        statBlocks++
        statSumUs += abs(errorUs)
        statMaxUs = maxOf(statMaxUs, abs(errorUs))
        if (abs(errorUs) > HARD_US) statHard++
        if (statBlocks < 1000) return // every 10 s
        Log.i(
            "RoomSpeaker",
            "sync: average off ${statSumUs / statBlocks / 1000.0} ms, at most ${statMaxUs / 1000.0} ms, " +
                "$statHard jumps, clock diff ${sync.diffUs / 1000} ms",
        )
        statBlocks = 0
        statSumUs = 0L
        statMaxUs = 0L
        statHard = 0
    }

    private var statBlocks = 0
    private var statSumUs = 0L
    private var statMaxUs = 0L
    private var statHard = 0

    /** Extrapolate when the next frame plays, in our clock; null if unknowable. */
    private fun nextFramePlayTime(track: AudioTrack, sr: Int): Long? {
        val ts = stamp
        if (track.getTimestamp(ts) && ts.framePosition > 0) {
            // `written` may run ahead of the timestamp's frame by whatever sits in
            // the hardware buffer; project forward from the frame actually playing.
            val ahead = written - ts.framePosition
            // For example, 4800 frames still queued at 48 kHz puts the next frame 100 ms after the
            // stamp's nanoTime.
            return ts.nanoTime / 1000 + ahead * 1_000_000L / sr
        }
        // No timestamp: project from the playback head.
        if (written < sr) return null
        // playbackHeadPosition is an unsigned 32-bit count held in an Int. Masking keeps it
        // non-negative after it wraps.
        val head = track.playbackHeadPosition.toLong() and 0xffffffffL
        return SnapProtocol.nowUs() + (written - head) * 1_000_000L / sr
    }

    /** Nearest-neighbour resample of `from` frames to `to` (small ratios only). */
    private fun stretch(src: ShortArray, from: Int, to: Int, ch: Int): ShortArray {
        val out = ShortArray(to * ch)
        for (i in 0 until to) {
            // For example, stretching 478 frames to 480 maps i to i*478/480, so two source frames
            // are repeated.
            val s = (i.toLong() * from / to).toInt().coerceAtMost(from - 1) * ch
            System.arraycopy(src, s, out, i * ch, ch)
        }
        return out
    }

    /** Fill `into` with up to `frames`; returns frames actually available. */
    private fun takeFrames(into: ShortArray, frames: Int, ch: Int): Int {
        var done = 0
        while (done < frames) {
            val head = queue.peek() ?: break
            val avail = head.samples.size / ch - head.pos
            val n = minOf(avail, frames - done)
            System.arraycopy(head.samples, head.pos * ch, into, done * ch, n * ch)
            head.pos += n
            done += n
            if (head.pos * ch >= head.samples.size) queue.poll()
        }
        return done
    }

    private fun skipFrames(frames: Int) {
        var left = frames
        while (left > 0) {
            val head = queue.peek() ?: break
            // maxOf guards against a division by zero before the format is known.
            val avail = head.samples.size / maxOf(1, channels) - head.pos
            if (avail <= left) {
                left -= avail
                queue.poll()
            } else {
                head.pos += left
                left = 0
            }
        }
    }

    /** Discard audio that is already late — keeps the queue from running behind. */
    private fun dropLate(sr: Int) {
        if (sr == 0 || !sync.ready) return
        // Server time of the frame due now. Anything ending earlier has already missed its slot.
        val cutoffLocal = SnapProtocol.nowUs() + sync.diffUs - bufferMs * 1000L
        while (true) {
            val head = queue.peek() ?: return
            // For example, 9600 stereo samples at 48 kHz is 4800 frames, which ends 100 ms after
            // the stamp.
            val end = head.serverUs + head.samples.size / maxOf(1, channels) * 1_000_000L / sr
            if (end < cutoffLocal) queue.poll() else return
        }
    }

    private fun write(track: AudioTrack, samples: ShortArray, ch: Int) {
        val n = track.write(samples, 0, samples.size, AudioTrack.WRITE_BLOCKING)
        // A negative count is an error such as a dead track: let it go, and the loop opens a new one.
        if (n < 0) { releaseTrack(); return }
        // track.write counts shorts, while `written` counts frames.
        if (n > 0) written += n / ch
        playing = true
    }

    private fun writeSilence(track: AudioTrack, frames: Int, ch: Int) {
        val samples = ShortArray(frames * ch)
        val n = track.write(samples, 0, samples.size, AudioTrack.WRITE_BLOCKING)
        if (n < 0) releaseTrack()
        if (n > 0) written += n / ch
    }

    private fun openTrack(sr: Int, ch: Int): AudioTrack {
        val mask = if (ch == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        // ~100 ms device buffer, never below twice the platform minimum.
        val min = AudioTrack.getMinBufferSize(sr, mask, AudioFormat.ENCODING_PCM_16BIT)
        // Size is in bytes for 16-bit samples. For example, 48000 Hz stereo gives 48000*2*2/10 =
        // 19200 bytes, which is 100 ms.
        val size = maxOf(min shl 1, (sr * ch shl 1) / 10)
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sr)
                    .setChannelMask(mask)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
            )
            .setBufferSizeInBytes(size)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        track.setVolume(gain)
        track.play()
        // Frame positions restart on a new track, so the count restarts too.
        written = 0
        this.track = track
        return track
    }

    private fun releaseTrack() {
        val t = track ?: return
        track = null
        playing = false
        // Each step is wrapped on its own, so a failing pause or flush still lets release run.
        runCatching { t.pause() }
        runCatching { t.flush() }
        runCatching { t.release() }
    }

    /**
     * Reused on every 10 ms block, and only touched by the audio thread.
     */
    private val stamp = AudioTimestamp()

    private companion object {
        /** A silent stretch this long is treated as a new stream. */
        const val IDLE_US = 1_500_000L

        /** Beyond this, skip or pad instead of resampling. */
        const val HARD_US = 25_000L
        const val MAX_CHUNKS = 400
    }
}
