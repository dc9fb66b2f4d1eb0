package app.lanlania.player

import android.app.PendingIntent
import android.content.Intent
import androidx.annotation.OptIn
import androidx.glance.appwidget.updateAll
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaLibraryService.LibraryParams
import androidx.media3.session.MediaLibraryService.MediaLibrarySession
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSession.MediaItemsWithStartPosition
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import app.lanlania.MainActivity
import app.lanlania.data.SubsonicClient
import app.lanlania.data.Track
import app.lanlania.widget.NowPlayingWidget
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.guava.future
import kotlinx.coroutines.launch

/**
 * media3 [MediaLibraryService] that exposes the shared [PlaybackManager] player to system media
 * controls and `MediaBrowser` clients such as Android Auto, with a browsable and searchable
 * [LibraryTree].
 */
@OptIn(UnstableApi::class)
class PlaybackService : MediaLibraryService() {

    private var session: MediaLibrarySession? = null
    private var follow: Job? = null

    private lateinit var tree: LibraryTree

    // Throttled refresh of the home-screen Now Playing widget (see [refreshWidget]).
    private var widgetJob: Job? = null
    private val widgetListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) = refreshWidget()
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) = refreshWidget()
        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) = refreshWidget()
        override fun onRepeatModeChanged(repeatMode: Int) = refreshWidget()
        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) = refreshWidget()
    }

    @OptIn(UnstableApi::class)
    override fun onCreate() {
        super.onCreate()
        tree = LibraryTree(this)
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The service requires PlaybackManager to already hold a player when it is created; a null
        // value here throws before any session exists.
        val initial = PlaybackManager.player.value!!
        session = MediaLibrarySession.Builder(this, initial, LibraryCallback())
            .setSessionActivity(openApp)
            .build()
        initial.addListener(widgetListener)

        // Follow backend changes (renderer ↔ local) and rebind the session to the current player.
        var current: Player = initial
        follow = PlaybackManager.scope.launch {
            PlaybackManager.player.collect { p ->
                if (p != null && p !== current) {
                    current.removeListener(widgetListener)
                    current = p
                    p.addListener(widgetListener)
                    // A newly bound player fires no events for state it already has, so its
                    // current metadata and playing flag are pushed to the widget by hand.
                    widgetListener.onMediaMetadataChanged(p.mediaMetadata)
                    widgetListener.onIsPlayingChanged(p.isPlaying)
                    // Rebinding only happens for a non-null player that is a different instance
                    // from the one bound; re-emitting the same player does nothing.
                    session?.player = p
                }
            }
        }
    }

    /** Re-render the home-screen Now Playing widget, debounced so a track change (which can emit
     *  several player events at once: transition + metadata + state) collapses to one redraw. */
    private fun refreshWidget() {
        // Each event cancels the pending redraw, so only the last event after 300 ms of quiet
        // redraws the widget. Five events 50 ms apart give one redraw about 500 ms after the
        // first.
        widgetJob?.cancel()
        widgetJob = PlaybackManager.scope.launch {
            delay(300)
            try {
                NowPlayingWidget().updateAll(applicationContext)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? = session

    /** Stop the service when the user swipes the app away with nothing playing; keep it alive
     *  while the session's player is set to play and has a queue. */
    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = session?.player
        // The service stays alive only if it has a player that is set to play and holds at least
        // one item. With no session it always stops.
        val playing = player != null && player.playWhenReady && player.mediaItemCount != 0
        if (!playing) stopSelf()
    }

    @OptIn(UnstableApi::class)
    override fun onDestroy() {
        follow?.cancel()
        widgetJob?.cancel()
        // Players bound earlier left the widget listener as the session moved off them; this one leaves it here.
        PlaybackManager.player.value?.removeListener(widgetListener)
        session?.release()
        // Once cleared, onGetSession returns null to any later controller.
        session = null
        super.onDestroy()
    }

    /** Session callback for the browse tree, search and controller requests. */
    private inner class LibraryCallback : MediaLibrarySession.Callback {

        // Resumption rebuilds the saved queue.
        override fun onPlaybackResumption(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
        ): ListenableFuture<MediaItemsWithStartPosition> =
            resumeSavedQueue(mediaSession)

        private fun resumeSavedQueue(
            mediaSession: MediaSession,
        ): ListenableFuture<MediaItemsWithStartPosition> =
            PlaybackManager.scope.future {
                val saved = PlaybackManager.savedQueue()
                if (saved == null || saved.queueIds.isEmpty()) {
                    MediaItemsWithStartPosition(emptyList(), C.INDEX_UNSET, C.TIME_UNSET)
                } else {
                    val p = PlaybackManager.player.value
                    val rich = PlaybackManager.snapshot()
                        ?.takeIf { it.currentIndex in it.items.indices && it.items[it.currentIndex].mediaId == saved.queueIds.getOrNull(it.currentIndex) }
                    // A controller with no known package gets an empty name, which counts as
                    // non-car and therefore as remote.
                    val remote = !isCarProjection(mediaSession.controllerForCurrentRequest?.packageName ?: "")
                    // Media3 is handed a queue to set when there is no player, the controller is
                    // not car projection, or the player is empty while a matching snapshot exists.
                    if (p == null || remote || (rich != null && p.mediaItemCount == 0)) {
                        // Without a live queue the saved tracks are rebuilt with their addresses;
                        // without a server client, only their IDs can be given.
                        val items = rich?.items
                            ?: PlaybackManager.ensureClient()?.let { c -> playableItems(saved.tracks, c) }
                            ?: saved.queueIds.map { MediaItem.Builder().setMediaId(it).build() }
                        // A saved position of zero or less becomes TIME_UNSET, so playback starts
                        // at the item's default position.
                        MediaItemsWithStartPosition(items, saved.currentIndex, saved.positionMs.takeIf { it > 0L } ?: C.TIME_UNSET)
                    } else {
                        PlaybackManager.restore()
                        // The player's own index and position are read after restore
                        // returns, and an empty list is returned with them.
                        MediaItemsWithStartPosition(emptyList(), p.currentMediaItemIndex, p.currentPosition)
                    }
                }
            }

        // A car projection controller takes playback back from any active cast renderer.
        override fun onConnect(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
        ): MediaSession.ConnectionResult {
            // This must run before super.onConnect so the car's first view of the session already
            // shows the local player, with the queue carried over from any renderer.
            if (isCarProjection(controller.packageName)) movePlaybackToPhone(session)
            return super.onConnect(session, controller)
        }

        // While a UPnP renderer is still loading, outside controllers may not play/pause or prepare.
        override fun onPlayerCommandRequest(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            playerCommand: Int,
        ): Int {
            val p = PlaybackManager.player.value
            // Only outside controllers, and only PLAY_PAUSE and PREPARE while the UPnP load is
            // pending, are refused; every other command goes through.
            if (isOutsideController(controller) &&
                p is UpnpPlayer &&
                p.isLoadPending &&
                (playerCommand == Player.COMMAND_PLAY_PAUSE ||
                    playerCommand == Player.COMMAND_PREPARE)
            ) {
                return SessionResult.RESULT_ERROR_PERMISSION_DENIED
            }
            return super.onPlayerCommandRequest(session, controller, playerCommand)
        }

        // ----- Browsing ---------------------------------------------------------------------
        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<MediaItem>> =
            Futures.immediateFuture(LibraryResult.ofItem(tree.rootItem(), params))

        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> =
            PlaybackManager.scope.future {
                try {
                    val items = tree.children(parentId, page, pageSize)
                    // A parent the tree cannot resolve gives ERROR_BAD_VALUE, and a thrown error
                    // gives ERROR_UNKNOWN.
                    if (items == null)
                        LibraryResult.ofError(SessionError.ERROR_BAD_VALUE)
                    else
                        LibraryResult.ofItemList(ImmutableList.copyOf(items), params)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    LibraryResult.ofError(SessionError.ERROR_UNKNOWN)
                }
            }

        override fun onGetItem(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            mediaId: String,
        ): ListenableFuture<LibraryResult<MediaItem>> {
            val item = tree.item(mediaId)
            return Futures.immediateFuture(
                if (item == null) LibraryResult.ofError(SessionError.ERROR_BAD_VALUE)
                else LibraryResult.ofItem(item, null),
            )
        }

        // ----- Search -----------------------------------------------------------------------
        override fun onSearch(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<Void>> =
            PlaybackManager.scope.future {
                try {
                    val results = tree.search(query)
                    // Only the result count is reported here; onGetSearchResult runs the search
                    // again for each page.
                    session.notifySearchResultChanged(browser, query, results.size, params)
                    LibraryResult.ofVoid()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    LibraryResult.ofError(SessionError.ERROR_UNKNOWN)
                }
            }

        override fun onGetSearchResult(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> =
            PlaybackManager.scope.future {
                try {
                    val r = tree.search(query)
                    // A pageSize of zero or less is treated as 1. For page 2 with size 10, results
                    // 20–29 are returned, and a page past the end gives an empty list. A negative
                    // page makes drop throw, which ends as ERROR_UNKNOWN.
                    val size = pageSize.coerceAtLeast(1)
                    LibraryResult.ofItemList(
                        ImmutableList.copyOf(r.drop(page * size).take(size)),
                        params,
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    LibraryResult.ofError(SessionError.ERROR_UNKNOWN)
                }
            }

        // ----- Queue ------------------------------------------------------------------------
        @OptIn(UnstableApi::class)
        override fun onSetMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: List<MediaItem>,
            startIndex: Int,
            startPositionMs: Long,
        ): ListenableFuture<MediaItemsWithStartPosition> {
            // Controllers from this app keep Media3's default handling.
            if (!isOutsideController(controller))
                return super.onSetMediaItems(mediaSession, controller, mediaItems, startIndex, startPositionMs)
            // Items from outside controllers carry only an id (or a search): the library tree
            // turns them into the queue they stand for; what it can't resolve is kept as given.
            return PlaybackManager.scope.future {
                val query = mediaItems.singleOrNull()?.requestMetadata?.searchQuery
                val queue = if (query != null) tree.playSearch(query) else mediaItems.singleOrNull()?.let { tree.playable(it.mediaId) }
                val client = PlaybackManager.client
                if (queue == null || client == null) {
                    MediaItemsWithStartPosition(mediaItems, startIndex, startPositionMs)
                } else {
                    MediaItemsWithStartPosition(playableItems(queue.first, client), queue.second, startPositionMs)
                }
            }
        }

        // Items added by outside controllers get their addresses the same way.
        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: List<MediaItem>,
        ): ListenableFuture<List<MediaItem>> {
            if (!isOutsideController(controller)) return super.onAddMediaItems(mediaSession, controller, mediaItems)
            return PlaybackManager.scope.future {
                val client = PlaybackManager.client
                mediaItems.flatMap { item ->
                    val tracks = tree.playable(item.mediaId)?.first
                    if (tracks == null || client == null) listOf(item)
                    else playableItems(tracks, client)
                }
            }
        }
    }

    /** Songs as the player takes them, with their stream addresses, and known to PlaybackManager
     *  so that its snapshots and saved queues can name them. */
    private fun playableItems(tracks: List<Track>, client: SubsonicClient): List<MediaItem> =
        tracks.also(PlaybackManager::register).map { it.toMediaItem(client, withStream = true) }

    /** Whether [packageName] belongs to Android Auto car projection or the Auto simulator. */
    private fun isCarProjection(packageName: String): Boolean =
        packageName.startsWith("com.google.android.projection") ||
            packageName == "com.google.android.autosimulator"

    /**
     * A controller counts as outside when its package differs from this app's package.
     */
    private fun isOutsideController(controller: MediaSession.ControllerInfo): Boolean =
        controller.packageName != packageName

    /** If a cast renderer is active, switch back to the local player and bind [session] to it. */
    internal fun movePlaybackToPhone(
        session: MediaSession,
        carryOver: Boolean = true,
    ) {
        // With no renderer selected this does nothing and the session keeps its player.
        if (PlaybackManager.renderer.value == null) return
        PlaybackManager.selectRenderer(null, carryOver)
        // If no player exists after switching, the session keeps its previous player.
        PlaybackManager.player.value?.let(session::setPlayer)
    }
}
