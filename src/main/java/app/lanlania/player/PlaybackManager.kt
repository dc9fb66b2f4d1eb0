package app.lanlania.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Metadata
import androidx.media3.common.Player
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.extractor.metadata.icy.IcyInfo
import app.lanlania.data.BibleBookmark
import app.lanlania.data.BibleRef
import app.lanlania.data.LoginStore
import app.lanlania.data.NetLog
import app.lanlania.data.NetworkWatcher
import app.lanlania.data.QueueStore
import app.lanlania.data.SavedQueue
import app.lanlania.data.SubsonicClient
import app.lanlania.data.Track
import app.lanlania.ui.RgMode
import app.lanlania.ui.ViewPrefs
import app.lanlania.upnp.AvTransportClient
import app.lanlania.upnp.Renderer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The one place playback lives.
 * The rest of the app watches [player] and calls in here to start or
 * change what is playing.
 */
object PlaybackManager {

    /**
     * Main.immediate keeps every player call on the main thread. SupervisorJob means one failing
     * child, such as a retry, does not cancel the save loop.
     */
    val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private lateinit var appContext: Context
    private lateinit var local: ExoPlayer

    /** The phone's own player, for the few places that ask specifically
     *  about sound this phone is making. When a streamer is playing the
     *  displayed [player] is something else. */
    val localPlayer: ExoPlayer get() = local
    private lateinit var scrobbler: Scrobbler
    /**
     * Null until init, so setSound before then does nothing.
     */
    private var shaper: SoundShaper? = null
    private lateinit var queueStore: QueueStore
    private var subsonic: SubsonicClient? = null

    /** The running retry after a network error, if any. */
    private var networkRetry: Job? = null

    /** Whether plays are reported to the server. Read by the scrobbler,
     *  hence Volatile. */
    @Volatile
    var reportPlays = true

    /** The client playback was built with, or null before login. */
    val client: SubsonicClient? get() = subsonic

    /**
     * The current Subsonic client, built here from the saved login if
     * needed. Returns null when there is no login yet.
     */
    fun ensureClient(): SubsonicClient? {
        subsonic?.let { return it }
        val loginStore = LoginStore(appContext)
        if (!loginStore.isSetupDone()) return null
        return SubsonicClient(loginStore.load()).also { subsonic = it }
    }

    /**
     * The quality to ask the server for right now, picked for the
     * connection in use: mobile data or not.
     */
    fun streamingKbps(): Int {
        // getSystemService can return null, in which case the connection counts as not mobile
        // data.
        val connectivity =
            appContext.getSystemService(ConnectivityManager::class.java)
        val capabilities = connectivity?.getNetworkCapabilities(connectivity.activeNetwork)
        // Counts as mobile data only when cellular is the sole transport. Wi-Fi plus cellular is
        // not mobile data, and no active network (null capabilities) is not either.
        val cellular =
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true &&
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI).not() &&
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET).not()
        // The argument is true when not on mobile data.
        return ViewPrefs(appContext)
            .streamQuality(!cellular).kbps
    }

    /** Forget the client, so the next [ensureClient] builds a new one. */
    fun clearClient() {
        subsonic = null
    }

    /**
     * Stop everything that might be playing and empty the queue.
     */
    fun stopAndClear() {
        FuzzyRadio.stop()
        // Before init there is no player and nothing to stop. FuzzyRadio is stopped first either
        // way.
        val current = player.value ?: return
        if (current.mediaItemCount > 0) {
            current.stop()
            current.clearMediaItems()
        }
    }

    /**
     * Entries are added but never removed in this object. Later registration of the same id
     * replaces the track.
     */
    private val known = HashMap<String, Track>()

    /**
     * Null for any id never registered.
     */
    fun track(mediaId: String): Track? = known[mediaId]

    /**
     * Make sure these tracks can be found again by their media id, so a
     * saved queue can be turned back into playable items.
     */
    fun register(tracks: List<Track>) {
        for (t in tracks) known[t.id] = t
    }

    /**
     * What is currently coming out: the phone's own player or a
     * streamer. The rest of the app only talks to this one object, so it
     * does not matter which.
     */
    private val _player = MutableStateFlow<Player?>(null)
    /**
     * Null until init has finished building the phone's player.
     */
    val player: StateFlow<Player?> = _player

    /** The streamer that is playing, or null for the phone's own sound card. */
    private val _renderer = MutableStateFlow<Renderer?>(null)
    val renderer: StateFlow<Renderer?> = _renderer

    /**
     * What the radio is playing right now, read from metadata the stream
     * is sending along. Emptied again as soon as the item changes so it
     * never describes the wrong thing.
     */
    private val _liveTitle = MutableStateFlow<String?>(null)
    val liveTitle: StateFlow<String?> = _liveTitle

    /**
     * The last thing that went wrong, in plain words, or null.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    fun clearError() {
        _error.value = null
    }

    // Saving the queue depends on the state we compare.
    private var saverArmed = false
    private var savedSignature: String? = null

    fun init(context: Context) {
        // The guard reads the flow that is set on the last line of init, so a second call does
        // nothing, and an init that threw part way leaves it null and can run again.
        if (_player.value != null) return
        appContext = context.applicationContext

        val httpFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setUserAgent("Lanlania/0.1")
            // Asks radio servers to include the name of the song that is
            // currently playing between the audio data.
            .setDefaultRequestProperties(mapOf("Icy-MetaData" to "1"))
        local = ExoPlayer.Builder(appContext)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(DefaultDataSource.Factory(appContext, httpFactory))
                    .setLoadErrorHandlingPolicy(
                        // Retry a failing load 12 times instead of the
                        // default three.
                        DefaultLoadErrorHandlingPolicy(12)
                    )
            )
            // Keep a large buffer so short network gaps don't interrupt
            // playback.
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(60000, 240000, 2500, 8000)
                    .setTargetBufferBytes(96 * 1024 * 1024)
                    .setPrioritizeTimeOverSizeThresholds(false)
                    .build()
            )
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true // handles audio focus on its own
            )
            .setHandleAudioBecomingNoisy(true) // pauses when headphones are unplugged
            // Keeps the CPU and network awake while playing with the screen off.
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()

        local.addListener(object : Player.Listener {
            /**
             * Radio stations send the title of the now-playing track within
             * the stream itself (ICY metadata). Read it here and hand it to
             * the UI as a normal flow value.
             */
            override fun onMetadata(metadata: Metadata) {
                for (i in 0 until metadata.length()) {
                    val title = (metadata.get(i) as? IcyInfo)?.title?.trim()
                    // Blank titles are skipped, so the previous title stays. When several entries
                    // have titles, the last one wins.
                    if (!title.isNullOrBlank()) _liveTitle.value = title
                }
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // The old title belongs to the previous item.
                _liveTitle.value = null
            }
        })

        // Logs how much buffer the phone's player still had when the
        // network changed.
        NetworkWatcher.addEarlyListener {
            if (_player.value == local && local.mediaItemCount > 0) {
                // For example, 125000 ms buffered gives 125 s, logged as "2 min 5 s".
                val seconds = (local.totalBufferedDuration / 1000).toInt()
                NetLog.add(
                    "Music buffered ahead: ${seconds / 60} min ${seconds % 60} s " +
                        "(playing: ${local.isPlaying})"
                )
            }
        }
        NetworkWatcher.addListener {
            // Ask the player to pick up again when connectivity comes back.
            retryStalledPlayback()
            // And once more shortly after, in case the route needs a moment.
            scope.launch {
                // Each network change launches its own delayed retry on scope.
                delay(8000)
                retryStalledPlayback()
            }
        }

        local.addListener(object : Player.Listener {
            // Any gap in the audio is logged, not only the ones that end
            // in an error.
            private var waiting = false
            override fun onPlaybackStateChanged(state: Int) {
                // State changes are ignored while a streamer is the current player.
                if (_player.value != local) return
                when (state) {
                    // playWhenReady and a position above 0 keep the first load of a track, and
                    // loading while paused, from being logged as a gap.
                    Player.STATE_BUFFERING -> if (local.playWhenReady &&
                        local.currentPosition > 0
                    ) {
                        waiting = true
                        NetLog.add("Playback is waiting for data")
                    }
                    Player.STATE_READY -> if (waiting) {
                        waiting = false
                        NetLog.add("Playback carries on")
                    }
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // Only a stream stopping because the connection dropped is
                // retried below.
                val networkDrop = error.errorCode ==
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                    error.errorCode ==
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ||
                    error.errorCode ==
                    PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                // Every error is logged, retried or not.
                NetLog.add("Playback error: ${error.errorCodeName}")
                if (!networkDrop) return
                // Only one retry loop runs at a time. A new error restarts the count.
                networkRetry?.cancel()
                networkRetry = scope.launch {
                    // Try again every five seconds, six times at most,
                    // until the error is gone.
                    repeat(6) {
                        delay(5000)
                        // The delay comes first, so the first prepare happens 5 s after the error
                        // and the last at 30 s. The loop ends early once the error is gone.
                        if (local.playerError == null) return@launch
                        local.prepare()
                    }
                }
            }
        })
        reportPlays = ViewPrefs(appContext).reportPlays()
        QuietHours.prefs = ViewPrefs(appContext)
        FuzzyLinks.init(appContext)
        EqualizerFx.init(ViewPrefs(appContext))
        EqualizerFx.attach(local.audioSessionId)
        // Re-attach the equalizer when the audio session is replaced.
        local.addListener(object : Player.Listener {
            // A new session id needs the equalizer attached to it again.
            override fun onAudioSessionIdChanged(audioSessionId: Int) =
                EqualizerFx.attach(audioSessionId)
        })

        // Must exist before the save loop starts. savedQueue checks it, so it can be called before
        // init.
        queueStore = QueueStore(appContext)

        // Remember the queue and where we are in it, every few seconds.
        scope.launch {
            while (true) {
                delay(5_000)
                // Exceptions are swallowed so a failed save does not end the loop, which runs for
                // as long as scope lives.
                try { saveNow() } catch (_: Throwable) {}
            }
        }

        // Lambdas, so the scrobbler always reads the current player, client and setting rather
        // than the values from when it was built.
        scrobbler = Scrobbler(scope, { _player.value }, { subsonic }, { reportPlays })

        // ReplayGain and fades, applied by SoundShaper on the phone's player.
        val shaper = SoundShaper(local, scope)
        val prefs = ViewPrefs(appContext)
        shaper.mode = prefs.rgMode()
        shaper.fadeMs = prefs.fadeSeconds() * 1000
        this.shaper = shaper

        _player.value = local
    }

    /** Tell the player to try its dropped stream again. Used after the
     *  connection comes back, since ExoPlayer does not always recover by
     *  itself. */
    private fun retryStalledPlayback() {
        // Only while the phone's own player is the current one and has a queue.
        if (_player.value != local || local.mediaItemCount == 0) return
        // Retry when the player has failed, or when it wants to play but sits buffering.
        if (local.playerError != null || (local.playWhenReady &&
                local.playbackState == Player.STATE_BUFFERING)
        ) {
            NetLog.add("Playback was stuck: starting it again")
            local.prepare()
        }
    }

    // ── Remembering the queue between launches ──────────────────────────

    /**
     * The track ids of a queue in one string. If it is unchanged, the next
     * save only has to write values like position and shuffle state.
     */
    private fun signature(tracks: List<Track>) =
        tracks.joinToString(",") { it.id }

    /**
     * Restore the queue from the previous launch. Runs only once.
     * If the player already has items in it, they are kept.
     */
    private var restoreDone = false  // flag to prevent multiple executions

    fun restore() {
        // The flag is set before any early return, so only the first call can ever restore, even
        // if it returned for want of a client or player.
        if (restoreDone) return; restoreDone = true
        val client = subsonic ?: ensureClient() ?: return
        val exo = _player.value ?: return
        // A UpnpPlayer that is only watching another session's queue does not count as our own
        // queue, so the saved one replaces it.
        if (exo.mediaItemCount > 0 && (exo !is UpnpPlayer || !exo.isWatchingOthers)) {
            // Music is already playing. Just start saving this queue too.
            saverArmed = true; return
        }
        // With no saved queue, saving is still armed so later queues get stored.
        val saved = queueStore.load() ?: run { saverArmed = true; return }
        register(saved.tracks)
        if (exo is UpnpPlayer) {
            exo.restoreQueue(saved.tracks, saved.index, saved.positionMs, saved.shuffle, saved.repeatMode)
        } else if (exo is ExoPlayer) {
            exo.setMediaItems(saved.tracks.map { it.toMediaItem(client, withStream = true) }, saved.index, saved.positionMs)
            exo.shuffleModeEnabled = saved.shuffle
            exo.repeatMode = saved.repeatMode
            // prepare then pause loads the saved position without starting the sound.
            exo.prepare(); exo.pause()
        }
        // Recording the signature keeps the first save from rewriting the track list it just
        // loaded.
        savedSignature = signature(saved.tracks)
        saverArmed = true
    }

    /** The queue as it was stored last, if there is one. */
    fun savedQueue(): SavedQueue? =
        if (::queueStore.isInitialized) queueStore.load() else null

    /**
     * Saves the current playback state. If the current item is a Bible
     * chapter, it also bookmarks the position.
     * The track list is written on a background thread if the queue changed.
     */
    fun saveNow() {
        val exo = _player.value ?: return
        if (exo.mediaItemCount == 0) {
            // The queue has been cleared. Don't delete the saved one until
            // we've actually saved something for once, otherwise a launch
            // where nothing played at all would throw away the queue.
            if (!saverArmed || savedSignature == "") return
            // This marks the stored queue as already cleared, so an empty player clears the store
            // once per emptying rather than every five seconds.
            savedSignature = ""
            queueStore.clear()
            return
        }
        // Any non-empty queue arms the saver, so a later emptying is allowed to clear the store.
        saverArmed = true
        val snap = snapshot(exo) ?: return
        snap.tracks.getOrNull(snap.index)?.id?.let { id ->
            // For a Bible chapter, also remember the position in its own
            // bookmark.
            if (BibleRef.of(id) != null) BibleBookmark(appContext).save(id, snap.positionMs)
        }
        // Position and shuffle state change often and are written every
        // time around. The track list changes rarely, so it is only
        // written when its signature changed, off the main thread.
        val sig = signature(snap.tracks)
        // savedSignature is updated before the background write runs, so a given track list is
        // handed to saveTracks at most once in a row, whether or not that write succeeds.
        if (sig != savedSignature) {
            savedSignature = sig
            val tracks = snap.tracks
            scope.launch(Dispatchers.IO) {
                try { queueStore.saveTracks(tracks) } catch (_: Throwable) {}
            }
        }
        // Written on every call, on the calling thread.
        queueStore.saveState(snap.index, snap.positionMs, exo.shuffleModeEnabled, exo.repeatMode)
    }

    /**
     * Sets the loudness normalization and tells the shaper how long the fade
     * has to be.
     */
    fun setSound(mode: RgMode, fadeSeconds: Int) {
        shaper?.mode = mode
        shaper?.fadeMs = fadeSeconds * 1000
    }

    fun setSubsonic(client: SubsonicClient) {
        subsonic = client
    }

    private class Snapshot(
        val tracks: List<Track>,
        val index: Int,
        val positionMs: Long,
        val playing: Boolean,
        val shuffle: Boolean = false,
        val repeatMode: Int = Player.REPEAT_MODE_OFF,
    )

    /** The current queue as playable items with their metadata, or null if there is none. */
    fun snapshot(): QueueItems? {
        val client = subsonic ?: return null
        val snap = _player.value?.let { snapshot(it) } ?: return null
        return QueueItems(snap.tracks.map { it.toMediaItem(client, withStream = true) }, snap.index)
    }

    class QueueItems(val items: List<MediaItem>, val currentIndex: Int)

    /** Where we are in the current queue, or null if there is no queue. */
    private fun snapshot(p: Player): Snapshot? {
        if (p.mediaItemCount == 0) return null
        val list = (0 until p.mediaItemCount).mapNotNull {
            known[p.getMediaItemAt(it).mediaId]
        }
        // A queue with tracks we can't look up can't be restored later.
        if (list.size != p.mediaItemCount) return null
        // No current item counts as the first one.
        val safeIndex = p.currentMediaItemIndex.coerceAtLeast(0)
        return Snapshot(
            tracks = list, index = safeIndex,
            // A stream has no meaningful position.
            positionMs = if (list[safeIndex].isRadio) 0L
                else p.currentPosition.coerceAtLeast(0),
            playing = p.playWhenReady && p.playbackState != Player.STATE_ENDED,
            shuffle = p.shuffleModeEnabled,
            repeatMode = p.repeatMode,
        )
    }

    /**
     * Switches the playback output.
     * We only talk to this object, so it doesn't matter whether sound comes out
     * on our handset or a streamer.
     */
    fun selectRenderer(renderer: Renderer?, carryOver: Boolean = true) {
        // Without a client the output is not switched at all.
        val client = subsonic ?: ensureClient() ?: return
        // carryOver: should the new player continue the current queue at
        // the same position?
        val snap = if (carryOver) player.value?.let { snapshot(it) } else null

        // The old player may be this phone's own or a UPnP one; each is
        // let go of in its own way.
        when (val gone = _player.value) {
            is UpnpPlayer -> {
                // A streamer we were only watching is left playing.
                if (!gone.isWatchingOthers) gone.stop()
                gone.release() // stop watching its session
            }
            else -> {
                // The queue was already captured in snap before the old player is stopped and
                // cleared here.
                local.stop(); local.clearMediaItems()
            }
        }

        val next: Player = if (renderer == null) {
            local
        } else {
            UpnpPlayer(
                client = AvTransportClient(renderer),
                subsonic = client,
                scope = scope,
                onError = { _error.value = it },
                // When the streamer stops answering, the music comes back
                // on the handset on its own.
                onUnreachable = { fallBackToPhone() },
            ).also { it.refreshVolume() } // bring the device's own volume in
        }
        // Both values are set before resume, because resume reads _player.value to find the new
        // player.
        _player.value = next
        _renderer.value = renderer

        if (snap != null) resume(snap)
    }

    /** Move playback onto this phone after the streamer stopped answering,
     *  and say so. */
    private fun fallBackToPhone() {
        val name = _renderer.value?.name ?: "The streamer"
        val stalled = _player.value as? UpnpPlayer
        // Let go of the streamer before switching to the phone.
        stalled?.abandon()
        // The streamer's queue carries over onto the phone.
        selectRenderer(null)
        _player.value?.play()

        _error.value = "\uD83D\uDCF1 $name didn't answer, so this is playing on this phone."
    }

    /** Put the saved queue onto the newly chosen player and carry on. */
    private fun resume(from: Snapshot) {
        // Without a client the snapshot is dropped and the new player stays empty.
        val client = subsonic ?: return
        when (val p = _player.value) {
            is UpnpPlayer -> if (from.playing) {
                // Playing: carry on at the same position on the streamer.
                p.playQueue(from.tracks, from.index, from.positionMs, autoplay = true, shuffle = from.shuffle, repeatMode = from.repeatMode)
            } else {
                // Paused: just remember the queue, don't play anything.
                p.restoreQueue(from.tracks, from.index, from.positionMs, from.shuffle, from.repeatMode)
            }
            is ExoPlayer -> {
                p.setMediaItems(
                    from.tracks.map { it.toMediaItem(client, withStream = true) },
                    from.index, from.positionMs,
                )
                p.prepare()
                // Restores the playing or paused state the old player had.
                if (from.playing) p.play() else p.pause()
            }
            else -> {}
        }
    }

    // "Next" and "add to end of queue" add to the current queue instead
    // of replacing it the way play() does.
    fun playNext(tracks: List<Track>) = enqueue(tracks, next = true)
    fun addToQueue(tracks: List<Track>) = enqueue(tracks, next = false)

    fun playMixed(tracks: List<Track>) {
        // The list itself is shuffled and shuffle mode is on, with repeat all.
        play(tracks.shuffled(), startIndex = 0, shuffle = true, repeatMode = Player.REPEAT_MODE_ALL)
    }

    private fun enqueue(tracks: List<Track>, next: Boolean) {
        val client = subsonic ?: return
        // An empty list changes nothing, and registers nothing.
        if (tracks.isEmpty()) return
        tracks.forEach { known[it.id] = it }
        when (val p = _player.value) {
            is UpnpPlayer -> p.insertTracks(tracks, next)
            is ExoPlayer -> {
                // Into an empty queue, just start playing the tracks.
                if (p.mediaItemCount == 0) { play(tracks, startIndex = 0); return }
                // For example, with the current item at index 2, next inserts at 3. Otherwise the
                // tracks go after the last item.
                val index = if (next) p.currentMediaItemIndex + 1 else p.mediaItemCount
                p.addMediaItems(index, tracks.map { it.toMediaItem(client, withStream = true) })
            }
            else -> {}
        }
    }

    /**
     * startIndex must be a valid index into tracks for the phone's player. Null shuffle or
     * repeatMode keeps the player's current setting.
     */
    fun play(
        tracks: List<Track>,
        startIndex: Int,
        shuffle: Boolean? = null,
        repeatMode: Int? = null,
        startPositionMs: Long = 0,
    ) {
        // Radio is stopped even when there is no client and nothing new starts.
        FuzzyRadio.stop()
        val client = subsonic ?: return
        tracks.forEach { known[it.id] = it }
        when (val p = _player.value) {
            is UpnpPlayer -> p.playQueue(tracks, startIndex, startPositionMs, shuffle = shuffle, repeatMode = repeatMode)
            is ExoPlayer -> {
                p.setMediaItems(
                    tracks.map { it.toMediaItem(client, withStream = true) },
                    startIndex,
                    startPositionMs,
                )
                if (shuffle != null) p.shuffleModeEnabled = shuffle
                if (repeatMode != null) p.repeatMode = repeatMode
                p.prepare()
                p.play()
            }
            else -> {}
        }
    }
}
