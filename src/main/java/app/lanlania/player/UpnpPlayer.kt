package app.lanlania.player

import android.net.Uri
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.DeviceInfo
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import app.lanlania.data.SubsonicClient
import app.lanlania.data.Track
import app.lanlania.upnp.AvTransportClient
import app.lanlania.upnp.RendererNow
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.IOException
import java.net.URI
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * A Media3 player whose audio plays on a UPnP renderer on the LAN instead of this phone.
 *
 * Extends [SimpleBasePlayer]: [getState] builds an immutable snapshot from our fields, and the
 * network work behind each command runs in a coroutine on the scope we are given.
 */
class UpnpPlayer(
  private val client: AvTransportClient,
  private val subsonic: SubsonicClient,
  private val scope: CoroutineScope,
  private val onError: (String) -> Unit,
  private val onUnreachable: () -> Unit = {},
) : SimpleBasePlayer(Looper.getMainLooper()) {

  /** A queue position. The uid is stable for the player's life, so one song queued twice stays
   *  two distinct entries. */
  private class Entry(val uid: Long, val track: Track)

  private var nextUid = 1L
  private var entries = mutableListOf<Entry>()
  private val itemCache = HashMap<Long, MediaItemData>()

  /** Play order as uids. With shuffle off this mirrors [entries]; the current entry stays
   *  first while shuffling. */
  private var order = mutableListOf<Long>()
  private var currentUid = -1L

  private var wantPlay = false
  private var transportState = Player.STATE_IDLE
  private var positionMs = 0L
  private var volume = 0
  private var volumeKnown = false   // false until the renderer has answered once
  private var shuffleSetting = false
  private var repeatSetting = 0

  /** After a restore we know what to show and that nothing is playing, but we have not asked the
   *  renderer to load anything. */
  private var loadPending = false

  private var monitor: Job? = null
  private var watcher: Job? = null

  /** A queue parked while the renderer belongs to somebody else. */
  private class Parked(val tracks: List<Track>, val index: Int, val positionMs: Long)

  /** What the renderer is playing when it is not playing something of ours. Carries everything
   *  the state snapshot needs, because the item is not in our queue and [itemCache] cannot know
   *  it. The uri stays so we can tell when it changes under us. */
  private data class External(
    val uri: String, val title: String, val artist: String, val album: String,
    val artUri: String?, val durationMs: Long, val mediaId: String,
  )

  private var parked: Parked? = null
  private var externalSong: Pair<String, Track?>? = null

  private var external: External? = null

  init {
    startWatching(300)
  }

  /** Our own stream address, and the host and user in it, parsed once. */
  private val ownStreamUrl by lazy { subsonic.streamUrl("") }
  private val ownHost by lazy { hostOf(ownStreamUrl) }
  private val ownUser by lazy { userOf(ownStreamUrl) }

  val isWatchingOthers: Boolean get() = external != null

  private var commandsInFlight = 0
  @Volatile private var abandoned = false

  /**
   * Replace the whole queue and start playing on the renderer.
   */
  fun playQueue(queue: List<Track>, startIndex: Int, startPositionMs: Long = 0L, autoplay: Boolean = true, shuffle: Boolean? = null, repeatMode: Int? = null) {
    leaveExternal()
    // During quiet hours the queue is only shown, never started.
    if (autoplay && QuietHours.active()) {
      if (shuffle != null) shuffleSetting = shuffle
      if (repeatMode != null) repeatSetting = repeatMode
      restoreQueue(queue, startIndex, startPositionMs, shuffleSetting, repeatSetting)
      QuietHours.block()
      return
    }
    monitor?.cancel()
    stopWatching()
    loadPending = false
    // null on shuffle or repeat keeps the current setting.
    if (shuffle != null) shuffleSetting = shuffle
    if (repeatMode != null) repeatSetting = repeatMode
    entries = queue.map { Entry(nextUid++, it) }.toMutableList()
    itemCache.clear()
    currentUid = entries[startIndex].uid
    rebuildOrder()
    wantPlay = autoplay
    transportState = Player.STATE_BUFFERING
    positionMs = startPositionMs
    invalidateState()
    monitor = scope.launch {
      runCommand(autoplay) { startAndSeek(autoplay, if (autoplay) startPositionMs else 0L) }
      monitorLoop()
    }
  }

  /**
   * Show a queue at a position without starting playback or talking to the renderer.
   *
   * While somebody else is playing on the renderer, the queue is parked instead and shown again
   * when they are done.
   */
  fun restoreQueue(queue: List<Track>, startIndex: Int, positionMs: Long, shuffle: Boolean, repeatMode: Int) {
    if (queue.isEmpty()) return
    monitor?.cancel()
    shuffleSetting = shuffle
    repeatSetting = repeatMode
    if (external != null) {
      parked = Parked(queue, startIndex.coerceIn(0, queue.lastIndex), positionMs)
      return
    }
    showPending(queue, startIndex, positionMs)
    startWatching(0)
  }

  private fun showPending(queue: List<Track>, startIndex: Int, positionMs: Long) {
    entries = queue.map { Entry(nextUid++, it) }.toMutableList()
    itemCache.clear()
    currentUid = entries[startIndex.coerceIn(0, entries.lastIndex)].uid
    rebuildOrder()
    wantPlay = false
    transportState = Player.STATE_READY
    this.positionMs = positionMs
    loadPending = true
    invalidateState()
  }

  /** Ask the renderer for its own volume level. */
  fun refreshVolume() {
    scope.launch {
      try {
        val v = client.volume()
        if (v != null) { volume = v; volumeKnown = true; invalidateState() }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        // An unknown level is left as it is.
      }
    }
  }

  /**
   * Put tracks into the queue without moving off the one playing. [next] puts them right after
   * the current entry; otherwise they go on the end. When nothing is loaded at all there is
   * nothing to append to, so this starts the list instead.
   */
  fun insertTracks(newTracks: List<Track>, next: Boolean) {
    if (entries.isEmpty()) {
      // Adding to nothing is starting a queue. Say play because the user is choosing to hear it.
      playQueue(newTracks, 0)
      return
    }
    val inserted = newTracks.map { Entry(nextUid++, it) }
    val at = if (next) currentIndex() + 1 else entries.size
    entries.addAll(at, inserted)
    val orderAt = if (next) order.indexOf(currentUid) + 1 else order.size
    order.addAll(orderAt, inserted.map { it.uid })
    invalidateState()
    // The renderer keeps one upcoming item ready, so that has to be refreshed.
    scope.launch { primeNext() }
  }

  val isLoadPending: Boolean get() = loadPending

  // --- State ---------------------------------------------------------------

  override fun getState(): State {
    val ext = external
    if (ext != null) return externalState(ext)
    val commands = Player.Commands.Builder().addAll(
      Player.COMMAND_PLAY_PAUSE, Player.COMMAND_STOP,
      Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_PREVIOUS,
      Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
      Player.COMMAND_SEEK_TO_MEDIA_ITEM, Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM,
      Player.COMMAND_GET_CURRENT_MEDIA_ITEM, Player.COMMAND_GET_TIMELINE, Player.COMMAND_GET_METADATA,
      Player.COMMAND_CHANGE_MEDIA_ITEMS,
      Player.COMMAND_SET_SHUFFLE_MODE, Player.COMMAND_SET_REPEAT_MODE,
      Player.COMMAND_GET_DEVICE_VOLUME, Player.COMMAND_SET_DEVICE_VOLUME_WITH_FLAGS,
      Player.COMMAND_ADJUST_DEVICE_VOLUME_WITH_FLAGS,
    ).build()
    return State.Builder()
      .setAvailableCommands(commands)
      // Remote volume: this is the renderer's level, not the phone's.
      .setDeviceInfo(DeviceInfo.Builder(DeviceInfo.PLAYBACK_TYPE_REMOTE).setMinVolume(0).setMaxVolume(100).build())
      .setDeviceVolume(volume)
      .setPlayWhenReady(wantPlay, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
      .setPlaybackState(transportState)
      .setShuffleModeEnabled(shuffleSetting)
      .setRepeatMode(repeatSetting)
      .setPlaylist(entries.map(::itemData))
      .setCurrentMediaItemIndex(currentIndex().coerceAtLeast(0))
      .setContentPositionMs(
        // Extrapolate while rolling so the seek bar moves between the network polls.
        if (wantPlay && transportState == Player.STATE_READY) PositionSupplier.getExtrapolating(positionMs, 1f)
        else PositionSupplier.getConstant(positionMs),
      )
      .build()
  }

  private fun currentIndex() = entries.indexOfFirst { it.uid == currentUid }
  private fun entry(uid: Long) = entries.firstOrNull { it.uid == uid }

  private fun itemData(entry: Entry): MediaItemData = itemCache.getOrPut(entry.uid) {
    MediaItemData.Builder(entry.uid)
      .setMediaItem(entry.track.toMediaItem(subsonic, false))
      .apply { if (entry.track.duration > 0) setDurationUs(entry.track.duration * 1_000_000L) }
      .setIsSeekable(!entry.track.isRadio)
      .setIsDynamic(entry.track.isRadio)
      .build()
  }

  private fun rebuildOrder() {
    val uids = entries.map { it.uid }
    order = if (shuffleSetting && uids.size > 1) {
      // Keep the playing song first, shuffle only what follows.
      (listOf(currentUid) + uids.filterNot { it == currentUid }.shuffled()).toMutableList()
    } else uids.toMutableList()
  }

  /** The following entry by play order, honouring repeat. [userInitiated] skips repeat-one
   *  for the Next button. */
  private fun nextEntry(userInitiated: Boolean): Entry? {
    if (entries.isEmpty()) return null
    if (repeatSetting == Player.REPEAT_MODE_ONE && !userInitiated) return entry(currentUid)
    val idx = order.indexOf(currentUid)
    val nextUid = when {
      idx in 0 until order.size - 1 -> order[idx + 1]
      repeatSetting != Player.REPEAT_MODE_OFF -> order.firstOrNull()
      else -> null
    }
    return nextUid?.let { entry(it) }
  }

  private fun previousEntry(): Entry? {
    val idx = order.indexOf(currentUid)
    val prevUid = when {
      idx > 0 -> order[idx - 1]
      repeatSetting == Player.REPEAT_MODE_ALL -> order.lastOrNull()
      else -> null
    }
    return prevUid?.let { entry(it) }
  }

  // --- Commands ------------------------------------------------------------

  override fun handleSetPlayWhenReady(playWhenReady: Boolean) = launchFuture {
    if (external != null) {
      // Somebody else's audio: play and pause go straight to the renderer.
      runCommand { if (playWhenReady) client.play() else client.pause() }
      return@launchFuture
    }
    if (playWhenReady && !wantPlay && QuietHours.active()) {
      QuietHours.block()
      return@launchFuture
    }
    if (playWhenReady && transportState == Player.STATE_ENDED && entries.isNotEmpty()) {
      // The queue has ended: play it again from the start.
      playQueue(entries.map { it.track }, 0)
      return@launchFuture
    }
    if (loadPending) {
      // While a load is pending, a pause has nothing to pause.
      if (!playWhenReady) return@launchFuture
      // Nothing is loaded on the renderer yet: load the current entry at the saved position.
      loadPending = false
      monitor?.cancel()
      stopWatching()
      val resumeAt = positionMs
      runCommand(startsPlayback = true) { startAndSeek(true, resumeAt) }
      monitor = scope.launch { monitorLoop() }
      return@launchFuture
    }
    wantPlay = playWhenReady
    invalidateState()
    runCommand(startsPlayback = playWhenReady) {
      if (playWhenReady) client.play() else client.pause()
    }
  }

  override fun handleSeek(mediaItemIndex: Int, positionMs: Long, seekCommand: Int) = launchFuture {
    val isNext = seekCommand == Player.COMMAND_SEEK_TO_NEXT || seekCommand == Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM
    val isPrevious = seekCommand == Player.COMMAND_SEEK_TO_PREVIOUS || seekCommand == Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM
    val seekTo = if (positionMs == C.TIME_UNSET) 0L else positionMs
    if (external != null) {
      // Somebody else's item only takes seeks within it; next and previous are dropped.
      if (!isNext && !isPrevious) runCommand { client.seek(seekTo); this@UpnpPlayer.positionMs = seekTo }
      return@launchFuture
    }
    when {
      isNext -> {
        val target = nextEntry(userInitiated = true)
        if (target != null) runCommand(startsPlayback = wantPlay) { switchTo(target, play = wantPlay) }
      }
      isPrevious && mediaItemIndex == currentIndex() && !loadPending -> {
        // Previous on the current item rewinds it.
        runCommand { client.seek(0L); this@UpnpPlayer.positionMs = 0L }
      }
      isPrevious -> {
        val target = previousEntry() ?: entries.getOrNull(mediaItemIndex)
        if (target != null) runCommand(startsPlayback = wantPlay) { switchTo(target, play = wantPlay) }
      }
      seekCommand == Player.COMMAND_SEEK_TO_MEDIA_ITEM && mediaItemIndex != currentIndex() -> {
        // Tapping a song in the queue: jump to that entry.
        val target = entries.getOrNull(mediaItemIndex)
        if (target != null) runCommand(startsPlayback = true) { switchTo(target) }
      }
      else -> {
        this@UpnpPlayer.positionMs = seekTo
        invalidateState()
        if (!loadPending) runCommand { client.seek(seekTo) }
      }
    }
  }

  override fun handleSetShuffleModeEnabled(shuffleModeEnabled: Boolean) = launchFuture {
    shuffleSetting = shuffleModeEnabled
    rebuildOrder()
    primeNext()
  }

  override fun handleSetRepeatMode(repeatMode: Int) = launchFuture {
    repeatSetting = repeatMode
    primeNext()
  }

  override fun handleStop() = launchFuture {
    if (external != null) {
      runCommand { client.stop() }
      endExternal()
      return@launchFuture
    }
    monitor?.cancel()
    if (!loadPending) runCommand { client.stop() }
    loadPending = false
    wantPlay = false
    transportState = Player.STATE_IDLE
    positionMs = 0L
    // We own nothing now, so look out for somebody else using the renderer.
    startWatching(0)
  }

  override fun handleRelease(): ListenableFuture<*> {
    released = true
    monitor?.cancel()
    stopWatching()
    return Futures.immediateVoidFuture()
  }
  private var released = false

  override fun handleAddMediaItems(index: Int, mediaItems: List<MediaItem>): ListenableFuture<*> =
    Futures.immediateVoidFuture()

  override fun handleRemoveMediaItems(fromIndex: Int, toIndex: Int) = launchFuture {
    val removed = entries.subList(fromIndex, toIndex).map { it.uid }.toSet()
    val currentRemoved = removed.contains(currentUid)
    val idx = order.indexOf(currentUid)
    // When the current entry goes, the next survivor in play order takes over, else the first.
    val replacement = if (currentRemoved) {
      order.drop(idx + 1).firstOrNull { it !in removed } ?: order.firstOrNull { it !in removed }
    } else null
    entries.removeAll { removed.contains(it.uid) }
    order.removeAll { removed.contains(it) }
    removed.forEach { itemCache.remove(it) }
    if (entries.isNotEmpty()) {
      if (currentRemoved) {
        currentUid = replacement ?: entries.first().uid
        if (loadPending) return@launchFuture
        runCommand { startCurrent(wantPlay) }
      } else {
        primeNext()
      }
      return@launchFuture
    }
    monitor?.cancel()
    if (!loadPending) runCommand { client.stop() }
    loadPending = false
    wantPlay = false
    transportState = Player.STATE_IDLE
    positionMs = 0L
    startWatching(0)
  }

  override fun handleMoveMediaItems(fromIndex: Int, toIndex: Int, newIndex: Int) = launchFuture {
    val moved = entries.subList(fromIndex, toIndex).toList()
    entries.removeAll(moved)
    entries.addAll(newIndex.coerceIn(0, entries.size), moved)
    if (!shuffleSetting) order = entries.map { it.uid }.toMutableList()
    primeNext()
  }

  override fun handleSetDeviceVolume(deviceVolume: Int, flags: Int) = launchFuture { applyVolume(deviceVolume) }
  override fun handleIncreaseDeviceVolume(flags: Int) = launchFuture { applyVolume(volume + VOLUME_STEP) }
  override fun handleDecreaseDeviceVolume(flags: Int) = launchFuture { applyVolume(volume - VOLUME_STEP) }

  private suspend fun applyVolume(percent: Int) {
    val target = percent.coerceIn(0, 100)
    // Not through runCommand: a refused volume change is reported but does not mark playback
    // as stopped.
    try {
      client.setVolume(target)
      volume = target
      volumeKnown = true
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      if (!abandoned) onError("Couldn't change the volume. ${e.message ?: ""}".trim())
    }
  }

  // --- Track loading and handoff ---------------------------------------------

  /** Move to [target] and load it, playing when [play]; the monitor then restarts. */
  private suspend fun switchTo(target: Entry, play: Boolean = true) {
    if (play && !wantPlay && QuietHours.active()) {
      QuietHours.block()
      return
    }
    loadPending = false
    monitor?.cancel()
    stopWatching()
    currentUid = target.uid
    startCurrent(play)
    monitor = scope.launch { monitorLoop() }
  }

  /** Load the current entry, then move to [resumeAt] once the renderer has started; positions
   *  up to a second start from the top, and a refused seek leaves it there. */
  private suspend fun startAndSeek(play: Boolean, resumeAt: Long) {
    startCurrent(play)
    if (resumeAt <= 1000L) return
    delay(800L)
    try {
      client.seek(resumeAt)
      positionMs = resumeAt
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      positionMs = 0L
    }
  }

  private fun coverFor(track: Track): String? =
    track.artworkUrl ?: track.coverArt?.let { subsonic.coverArtUrl(it, 600) }

  /**
   * Load the current entry on the renderer and, when [play], start it. Every caller sets
   * [currentUid] first.
   */
  private suspend fun startCurrent(play: Boolean = true) {
    val track = entry(currentUid)?.track ?: return
    val url = track.streamUrl ?: subsonic.streamUrl(track.id)
    client.setUri(url, track.title, track.artist, track.suffix, coverFor(track))
    if (play) client.play()
    wantPlay = play
    transportState = Player.STATE_READY
    positionMs = 0L
    invalidateState()
    primeNext()
  }

  /**
   * Hand the renderer the following entry so it can move on to it by itself.
   */
  private suspend fun primeNext() {
    if (loadPending) return
    val track = nextEntry(userInitiated = false)?.track ?: return
    try {
      val url = track.streamUrl ?: subsonic.streamUrl(track.id)
      client.setNextUri(url, track.title, track.artist, track.suffix, coverFor(track))
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      report(e)
    }
  }

  /**
   * Watch the renderer once a second, because it does not push state. When the item matching
   * our queued next entry starts playing, the advance already happened on the renderer, and
   * this moves the queue there.
   */
  private suspend fun monitorLoop() {
    var wasPlaying = false
    var stoppedPolls = 0
    var foreignPolls = 0
    var noMediaPolls = 0
    var tick = 0
    var lastPlayingMs = 0L
    while (true) {
      delay(1000)
      // Skip the poll while one of our own commands is talking to the renderer.
      if (commandsInFlight > 0) continue
      try {
        val state = client.transportState()
        val info = client.position()
        val renderedId = idOf(info.trackUri)
        val next = nextEntry(false)
        val track = entry(currentUid)?.track
        val uri = info.trackUri

        // Something busy on the renderer that is neither our current nor our next track means
        // somebody else has started there.
        val foreign = uri != null && state in BUSY_STATES && track != null &&
          !isOurs(uri, track) && (next == null || !isOurs(uri, next.track))
        foreignPolls = if (foreign) foreignPolls + 1 else 0
        if (foreignPolls >= 3) {
          putAsideForSomeoneElse(lastPlayingMs)
          return
        }

        noMediaPolls = if (state == "NO_MEDIA_PRESENT" && track != null) noMediaPolls + 1 else 0
        if (noMediaPolls >= 3) {
          stoppedElsewhere(lastPlayingMs)
          return
        }

        if (next != null && next.uid != currentUid && renderedId != null && renderedId == next.track.id) {
          // The renderer moved on to our queued next by itself.
          currentUid = next.uid
          wasPlaying = state == "PLAYING"
          stoppedPolls = 0
          lastPlayingMs = 0L
          primeNext()
        } else if (state == "STOPPED" && wasPlaying) {
          stoppedPolls++
          if (stoppedPolls >= 2) {
            stoppedPolls = 0
            wasPlaying = false
            // Stopped near the end of a track counts as finished; anywhere else it was
            // stopped on the renderer itself.
            val durationMs = (track?.duration ?: 0) * 1000L
            val finished = track != null && !track.isRadio &&
              (durationMs <= 0L || lastPlayingMs >= durationMs - END_SLACK_MS)
            if (!finished) {
              stoppedElsewhere(lastPlayingMs)
              return
            }
            if (next == null) {
              wantPlay = false
              transportState = Player.STATE_ENDED
              invalidateState()
              monitor = null
              startWatching(0)
              return
            }
            currentUid = next.uid
            startCurrent()
          }
        } else if (state == "PLAYING") {
          lastPlayingMs = info.relTimeMs
          wasPlaying = true
          stoppedPolls = 0
        }

        if (!foreign) {
          when (state) {
            "PLAYING" -> { wantPlay = true; transportState = Player.STATE_READY }
            "PAUSED_PLAYBACK" -> { wantPlay = false; transportState = Player.STATE_READY }
            "TRANSITIONING" -> transportState = Player.STATE_BUFFERING
          }
          positionMs = info.relTimeMs
          if (++tick % 5 == 0) client.volume()?.let { volume = it }
          invalidateState()
        }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        report(e)
      }
    }
  }

  /**
   * Somebody else is playing on the renderer. Say so and stay out of it: nothing is stopped,
   * and our queue is parked for later.
   */
  private fun putAsideForSomeoneElse(positionMs: Long) {
    park(positionMs)
    wantPlay = false
    transportState = Player.STATE_IDLE
    this.positionMs = 0L
    invalidateState()
    monitor = null
    onError(
      "🎵 Someone else is playing on ${client.renderer.name} now. " +
        "You can still pause or stop it and change the volume. " +
        "Your queue is kept for when they're done.",
    )
    startWatching(0)
  }

  /**
   * Playback stopped on the renderer itself. Offer to start again at the place it stopped.
   */
  private fun stoppedElsewhere(positionMs: Long) {
    val track = entry(currentUid)?.track
    // Radio has no position to come back to.
    val resumeAt = if (track?.isRadio == true) 0L else positionMs
    wantPlay = false
    transportState = Player.STATE_READY
    this.positionMs = resumeAt
    // Whether anything is still loaded is unknown, so force a fresh load on the next play.
    loadPending = true
    invalidateState()
    monitor = null
    startWatching(0)
  }

  /**
   * State for something on the renderer that is not in our queue: a single item built from
   * [External].
   */
  private fun externalState(ext: External): State {
    val commands = Player.Commands.Builder().addAll(
      Player.COMMAND_PLAY_PAUSE, Player.COMMAND_STOP,
      Player.COMMAND_GET_CURRENT_MEDIA_ITEM, Player.COMMAND_GET_TIMELINE, Player.COMMAND_GET_METADATA,
      Player.COMMAND_GET_DEVICE_VOLUME, Player.COMMAND_SET_DEVICE_VOLUME_WITH_FLAGS,
      Player.COMMAND_ADJUST_DEVICE_VOLUME_WITH_FLAGS,
    ).apply { if (ext.durationMs > 0) add(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM) }.build()

    // One synthetic item. The key is derived from the URL so it survives polling, and is
    // negative so it can never collide with the uids of queued entries.
    val item = MediaItemData.Builder(externalUid(ext.uri))
      .setMediaItem(
        MediaItem.Builder()
          .setMediaId(ext.mediaId)
          .setMediaMetadata(
            MediaMetadata.Builder()
              .setTitle(ext.title)
              .setArtist(ext.artist)
              .setAlbumTitle(ext.album.ifBlank { null })
              .setArtworkUri(ext.artUri?.let(Uri::parse))
              .build(),
          )
          .build(),
      )
      .apply { if (ext.durationMs > 0) setDurationUs(ext.durationMs * 1_000L) }
      .setIsSeekable(ext.durationMs > 0)
      .setIsDynamic(ext.durationMs <= 0)
      .build()

    return State.Builder()
      .setAvailableCommands(commands)
      .setDeviceInfo(DeviceInfo.Builder(DeviceInfo.PLAYBACK_TYPE_REMOTE).setMinVolume(0).setMaxVolume(100).build())
      .setDeviceVolume(volume)
      .setPlayWhenReady(wantPlay, Player.PLAY_WHEN_READY_CHANGE_REASON_REMOTE)
      .setPlaybackState(transportState)
      .setPlaylist(listOf(item))
      .setCurrentMediaItemIndex(0)
      .setContentPositionMs(
        if (wantPlay && transportState == Player.STATE_READY) PositionSupplier.getExtrapolating(positionMs, 1f)
        else PositionSupplier.getConstant(positionMs),
      )
      .build()
  }

  private fun externalUid(uri: String): Long = -1_000L - (uri.hashCode().toLong() and 0xffffffffL)

  private fun startWatching(firstDelayMs: Long = 0L) {
    if (released || abandoned) return
    // Two watchers asking the same renderer the same thing would be noise.
    if (watcher?.isActive == true) return
    // Never while we own the renderer; the monitor is watching then.
    if (monitor?.isActive == true) return
    watcher = scope.launch { watchLoop(firstDelayMs) }
  }

  private suspend fun watchLoop(firstDelayMs: Long) {
    delay(firstDelayMs)
    var failures = 0
    var tick = 0
    while (true) {
      // Not while one of our commands is in flight: a read that overlaps our own play() would
      // see our playback as somebody else's.
      if (commandsInFlight == 0) {
      try {
        val now = client.now()
        failures = 0
        val busy = now.state in BUSY_STATES && now.trackUri != null
        // Playback of one of our own queued tracks is taken back rather than shown as external.
        if (busy && external == null && adoptOwn(now)) return
        if (busy) showExternal(now) else if (external != null) endExternal()
        if (tick++ % 3 == 0) client.volume()?.let { if (it != volume || !volumeKnown) { volume = it; volumeKnown = true; invalidateState() } }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        failures++
        if (failures == 3 && external != null) endExternal()
      }
      }
      delay(if (failures >= 3) 15_000L else if (external != null) 1_000L else 3_000L)
    }
  }

  private fun adoptOwn(now: RendererNow): Boolean {
    val uri = now.trackUri ?: return false
    val hit = entries.firstOrNull { isOurs(uri, it.track) } ?: return false
    currentUid = hit.uid
    loadPending = false
    wantPlay = now.state == "PLAYING"
    transportState = if (now.state == "TRANSITIONING") Player.STATE_BUFFERING else Player.STATE_READY
    positionMs = now.relTimeMs
    invalidateState()
    // Called from the watcher, which ends here; the monitor takes over.
    watcher = null
    monitor = scope.launch {
      primeNext()
      monitorLoop()
    }
    return true
  }

  private fun showExternal(now: RendererNow) {
    val uri = now.trackUri ?: return
    // Taking over from our own queue: keep it, so it can come back afterwards.
    if (external == null && entries.isNotEmpty()) park(positionMs)
    if (externalSong?.first != uri) {
      externalSong = uri to null
      lookUpInLibrary(uri)
    }
    val matched = externalSong?.second
    val title = matched?.title ?: now.title ?: titleFromUri(uri)
    val artist = matched?.artist ?: now.artist.orEmpty()
    val album = matched?.album ?: now.album.orEmpty()
    val art = matched?.coverArt?.let { subsonic.coverArtUrl(it, 600) } ?: now.artUri
    val duration = now.durationMs.takeIf { it > 0 } ?: (matched?.duration ?: 0) * 1_000L
    val id = matched?.id ?: uri.hashCode().toString()
    external = External(uri, title, artist, album, art, duration, "$EXTERNAL_ID_PREFIX$id")
    wantPlay = now.state == "PLAYING"
    transportState = if (now.state == "TRANSITIONING") Player.STATE_BUFFERING else Player.STATE_READY
    positionMs = now.relTimeMs
    invalidateState()
  }

  /** When the renderer plays something from our own server, fetch its details from the
   *  library so the external item shows real metadata. */
  private fun lookUpInLibrary(uri: String) {
    val id = idOf(uri) ?: return
    if (hostOf(uri) != ownHost) return
    scope.launch {
      val track = runCatching { subsonic.song(id) }.getOrNull() ?: return@launch
      if (externalSong?.first != uri) return@launch
      externalSong = uri to track
      external = external?.let {
        it.copy(
          title = track.title, artist = track.artist, album = track.album,
          artUri = track.coverArt?.let { c -> subsonic.coverArtUrl(c, 600) } ?: it.artUri,
          durationMs = it.durationMs.takeIf { d -> d > 0 } ?: track.duration * 1_000L,
          mediaId = "$EXTERNAL_ID_PREFIX${track.id}",
        )
      }
      invalidateState()
    }
  }

  /** Their audio stopped. A parked queue comes back as a paused item at its saved position;
   *  otherwise the player is emptied. */
  private fun endExternal() {
    external = null
    externalSong = null
    wantPlay = false
    positionMs = 0L
    transportState = Player.STATE_IDLE
    val resume = parked
    parked = null
    if (resume != null && resume.tracks.isNotEmpty()) showPending(resume.tracks, resume.index, resume.positionMs)
    else {
      entries.clear()
      order.clear()
      itemCache.clear()
      currentUid = -1L
      invalidateState()
    }
  }

  /** Stop showing somebody else's playback before a queue of ours starts. Their audio is not
   *  touched. */
  private fun leaveExternal() {
    stopWatching()
    external = null
    externalSong = null
    parked = null
  }

  /** Set our queue aside without losing it, so a takeover is reversible. */
  private fun park(positionMs: Long) {
    if (entries.isNotEmpty() && currentIndex() >= 0) {
      // A radio station has no position to resume at.
      val index = currentIndex()
      parked = Parked(entries.map { it.track }, index,
        if (entries[index].track.isRadio) 0L else positionMs)
    }
    entries.clear()
    order.clear()
    itemCache.clear()
    currentUid = -1L
    loadPending = false
  }

  // --- Helpers ---------------------------------------------------------------

  private fun isOurs(uri: String, track: Track): Boolean {
    track.streamUrl?.let { return uri.trimEnd(*charArrayOf()) == it.trimEnd(*charArrayOf()) }
    // Without a stored stream URL, compare the id, host and user in the address with our own.
    return idOf(uri) == track.id && hostOf(uri) == ownHost && userOf(uri) == ownUser
  }

  private fun idOf(uri: String?): String? = uri?.let { Regex("").find(it)?.groupValues?.get(1) }

  private fun hostOf(uri: String): String? =
    runCatching { URI(uri).host?.lowercase(Locale.ROOT) }.getOrNull()

  private fun userOf(uri: String): String? =
    Regex("").find(uri)?.groupValues?.get(1)?.let {
      runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault(it)
    }

  /**
   * A title for playback the renderer reports no title for: the file name from the address,
   * else the host it plays from.
   */
  private fun titleFromUri(uri: String): String {
    // "stream" is an endpoint name, not a song.
    val segment = runCatching { URI(uri).path }.getOrNull().orEmpty()
      .substringAfterLast('/').substringBeforeLast('.')
    val name = runCatching { URLDecoder.decode(segment, "UTF-8") }.getOrDefault(segment)
    if (name.isNotBlank() && name != "stream" && name != "stream.view") return name.replace('_', ' ')
    val host = hostOf(uri)
    return if (host != null) "Playing from $host" else "Something else"
  }

  private fun hms(ms: Long): String {
    val s = ms / 1000
    return "".format(s / 3600, s % 3600 / 60, s % 60)
  }

  private fun report(e: Exception) {
    // Once abandoned, a late failure must not surface an error.
    if (abandoned) return
    onError(
      when (e) {
        is IOException -> "Couldn't reach the player. It may be off, or on a network this phone can't reach from here."
        else -> e.message ?: e.toString()
      },
    )
  }

  /**
   * Run a command against the renderer. A failure marks playback stopped; when [startsPlayback]
   * and the renderer could not be reached, [onUnreachable] is called, otherwise it is reported.
   */
  private suspend fun runCommand(startsPlayback: Boolean = false, block: suspend () -> Unit) {
    if (abandoned) return
    commandsInFlight++
    try {
      block()
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      wantPlay = false
      transportState = Player.STATE_IDLE
      // Once abandoned, the fallback has already happened.
      if (startsPlayback && e is IOException) { if (!abandoned) onUnreachable() } else report(e)
    } finally {
      commandsInFlight--
    }
  }

  /** Stop monitoring and watching for good, and silence any error still to come. */
  fun abandon() {
    abandoned = true
    monitor?.cancel()
    stopWatching()
  }

  private fun stopWatching() { watcher?.cancel(); watcher = null }

  private fun launchFuture(block: suspend () -> Unit): ListenableFuture<*> =
    SettableFuture.create<Any>().also { future ->
      scope.launch {
        try {
          block()
          future.set(null)
        } catch (e: Throwable) {
          future.setException(e)
        }
      }
    }

  companion object {
    const val EXTERNAL_ID_PREFIX = ""

    private const val VOLUME_STEP = 4

    /** How close to the end a stop still counts as the track having finished. */
    private const val END_SLACK_MS = 6000L

    private val BUSY_STATES = setOf("PLAYING", "PAUSED_PLAYBACK", "TRANSITIONING")
  }
}
