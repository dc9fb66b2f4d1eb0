/*
 * Builds the app's Compose screens: a root picks the startup, setup or main stage and, once ready,
 * keeps the receiver and room speaker services in step with the view model and the activity
 * lifecycle. The root owns the overlay flags and pending sheet targets, registers the back
 * handlers that close them, and passes the same state objects to LanlaniaShell, which stacks the
 * library or detail page, the player views, the sheets and the dialogs in one Box. Row, list,
 * player and output picker composables read state from MainViewModel and report every user action
 * back through its methods. Sheet requests from deep inside lists travel up through
 * LocalSheetActions into the root's pending-target states.
 */
package app.lanlania.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.lanlania.R
import app.lanlania.data.Album
import app.lanlania.data.Artist
import app.lanlania.data.Playlist
import app.lanlania.data.Track
import app.lanlania.player.FuzzyRadio
import app.lanlania.player.QuietHours
import app.lanlania.player.ReceiverService
import app.lanlania.player.RoomSpeakerService
import app.lanlania.player.SleepTimer
import app.lanlania.ui.theme.Cover
import app.lanlania.ui.theme.Kente
import app.lanlania.ui.theme.KenteColors
import app.lanlania.ui.theme.KenteIcon
import app.lanlania.ui.theme.KenteIconButton
import app.lanlania.ui.theme.KenteTextButton
import app.lanlania.ui.theme.OutputChip
import app.lanlania.ui.theme.Radius
import app.lanlania.ui.theme.Space
import app.lanlania.upnp.Room
import kotlinx.coroutines.delay

/**
 * Chooses the screen for the view model's stage; only the Ready stage starts services, registers
 * back handlers and shows the shell.
 */
@Composable
fun LanlaniaRoot(vm: MainViewModel) {
    // Overlay flags survive configuration changes.
    val drawerOpen = rememberSaveable { mutableStateOf(false) }
    // Saveable, so an open output sheet or settings page reopens after rotation; the pending
    // targets below use plain remember and are dropped on recreation.
    val sheetOpen = rememberSaveable { mutableStateOf(false) }
    val settingsOpen = rememberSaveable { mutableStateOf(false) }
    // Targets of the song sheet actions; null while nothing is pending.
    val songTarget = remember { mutableStateOf<SongTarget?>(null) }
    val tracksToAdd = remember { mutableStateOf<List<Track>?>(null) }
    val playlistDraft = remember { mutableStateOf<Pair<String, List<Track>>?>(null) }
    // Hoisted here rather than inside the shell so the back handlers below can read and clear
    // them.
    val nowPlayingOpen = rememberSaveable { mutableStateOf(false) }
    val queueOpen = rememberSaveable { mutableStateOf(false) }
    // One action set for the whole app, shared through LocalSheetActions.
    val actions = remember {
        // Positional lambdas: the first stores a song target, the second a track list for the
        // playlist picker, the third a title and tracks for the collection sheet; the shell turns
        // each non-null value into its sheet.
        SheetActions(
            { songTarget.value = it },
            { tracksToAdd.value = it },
            { title, tracks -> playlistDraft.value = title to tracks },
        )
    }
    // Any stage other than Ready returns without starting services or installing back handlers.
    when (vm.stage) {
        Stage.Starting -> StartingScreen()
        Stage.Setup -> SetupScreen(vm)
        Stage.Ready -> {
            val context = LocalContext.current
            val appContext = context.applicationContext
            // The receiver service runs whenever the device should be findable.
            val findable = vm.receiverMode || vm.receiverAlways
            // Keyed on the combined flag, so the service is started or stopped only when that flag
            // flips, not on every recomposition.
            LaunchedEffect(findable) {
                if (findable) ReceiverService.start(appContext)
                else ReceiverService.stop(appContext)
            }
            val lifecycle = LocalLifecycleOwner.current
            // Gives the lifecycle observer and onDispose below the current findable value without
            // re-registering the observer each time it changes.
            val latestFindable = rememberUpdatedState(findable)
            // Keyed on the flag, so the room speaker service starts or stops once for each change
            // of the toggle.
            LaunchedEffect(vm.roomSpeaker) {
                if (vm.roomSpeaker) {
                    RoomSpeakerService.start(appContext)
                } else {
                    RoomSpeakerService.stop(appContext)
                }
            }
            // A stop requested from outside the UI (the service's shared flow)
            // is acknowledged here and turns the room speaker toggle off.
            val roomStopped by RoomSpeakerService.stopped.collectAsState()
            // Runs each time the collected value changes; an initial false does nothing.
            LaunchedEffect(roomStopped) {
                if (roomStopped) {
                    // Cleared first so that a later stop request shows up as a new change and runs
                    // this effect again.
                    RoomSpeakerService.stopped.value = false
                    if (vm.roomSpeaker) vm.toggleRoomSpeaker()
                }
            }
            // Latest toggle value, read when the effect below is disposed, long after the
            // composition that created it.
            val roomOn = rememberUpdatedState(vm.roomSpeaker)
            // Keyed only on the lifecycle owner, so the observer is added once and swapped only if
            // the owner changes.
            DisposableEffect(lifecycle) {
                // On each ON_START, for example after returning from the background, the receiver
                // is restarted if the device should still be findable.
                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_START && latestFindable.value) {
                        ReceiverService.start(appContext)
                    }
                }
                lifecycle.lifecycle.addObserver(observer)
                // Leaving the Ready stage or disposing the root stops the receiver only when it is
                // not wanted, so a receiver that should stay findable keeps running; the room
                // speaker is stopped whenever its toggle is on.
                onDispose {
                    lifecycle.lifecycle.removeObserver(observer)
                    if (!latestFindable.value) {
                        ReceiverService.stop(appContext)
                    }
                    if (roomOn.value) {
                        RoomSpeakerService.stop(appContext)
                    }
                }
            }
            // In receiver mode only the receiver screen is shown, and the return skips the back
            // handlers and the shell for this pass.
            if (vm.receiverMode) {
                ReceiverScreen(vm); return
            }
            // Platform back closes the innermost open layer first.
            BackHandler(enabled = drawerOpen.value) { drawerOpen.value = false }
            // Inside a detail page, back leaves the page.
            val detailOpen = !drawerOpen.value && vm.detail != null
            // Only enabled while the drawer is closed, so the drawer handler and this one never
            // both act on one press.
            BackHandler(enabled = detailOpen) { vm.back() }
            // With a query typed, back clears it.
            val searching = !drawerOpen.value && vm.detail == null &&
                    !vm.query.isBlank()
            // Enabled only on the library page with a non-blank query; searching for an empty
            // string clears it.
            BackHandler(enabled = searching) { vm.search("") }
            // Lyrics have no handler of their own: closing now playing here makes the shell's
            // effect close the lyrics too.
            BackHandler(enabled = nowPlayingOpen.value) { nowPlayingOpen.value = false }
            BackHandler(enabled = queueOpen.value) { queueOpen.value = false }
            // BackHandler callbacks registered later take precedence, so this order sets priority:
            // settings, then queue, now playing (with its lyrics), search or detail, and drawer last.
            BackHandler(enabled = settingsOpen.value) { settingsOpen.value = false }
            // Every composable below, however deep, reads the same actions object and can open a
            // sheet without a callback passed down.
            CompositionLocalProvider(LocalSheetActions provides actions) {
                LanlaniaShell(
                    vm, sheetOpen, settingsOpen, drawerOpen, nowPlayingOpen, queueOpen,
                    songTarget, tracksToAdd, playlistDraft
                )
            }
        }
    }
}

private fun readFlag(state: MutableState<Boolean>) =
    state.value

/**
 * Sets one of the hoisted flags; a state write like this makes any composable that reads the flag
 * recompose.
 */
internal fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSongTarget(state: MutableState<SongTarget?>) =
    state.value

private fun readTracks(state: MutableState<List<Track>?>) =
    state.value

private fun readPair(state: MutableState<Pair<String, List<Track>>?>) =
    state.value

// Observes the owner's lifecycle so the wanted player services are started again on resume.
private fun DisposableEffectScope.lanlaniaRootDisposable(
    lifecycleOwner: LifecycleOwner,
    context: Context,
    receiverAccessActive: State<Boolean>,
    roomSpeakerAccessActive: State<Boolean>,
): DisposableEffectResult {
    // Each lifecycle event is passed on; lanlaniaRootResume acts only on ON_RESUME.
    val lifecycleObserver = LifecycleEventObserver { _, event ->
        lanlaniaRootResume(context, receiverAccessActive, roomSpeakerAccessActive, event)
    }
    lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
    // Removing the observer on disposal keeps a disposed composition from starting services on
    // later resumes.
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
    }
}

/**
 * On ON_RESUME starts each service whose state reads true, each checked on its own, so either,
 * both or neither may start; every other event is ignored.
 */
private fun lanlaniaRootResume(
    context: Context,
    receiverAccessActive: State<Boolean>,
    roomSpeakerAccessActive: State<Boolean>,
    event: Lifecycle.Event,
) {
    if (event == Lifecycle.Event.ON_RESUME) {
        if (receiverAccessActive.value) {
            ReceiverService.start(context)
        }
        if (roomSpeakerAccessActive.value) {
            RoomSpeakerService.start(context)
        }
    }
}

// Root content: the library or detail screen, the now-playing views and the sheets
// stacked on top of them.
@Composable
fun LanlaniaShell(
    model: MainViewModel,
    sheetOpen: MutableState<Boolean>,
    settingsOpenState: MutableState<Boolean>,
    drawerOpen: MutableState<Boolean>,
    nowPlayingOpen: MutableState<Boolean>,
    queueOpenState: MutableState<Boolean>,
    songTargetState: MutableState<SongTarget?>,
    tracksToAdd: MutableState<List<Track>?>,
    playlistDraft: MutableState<Pair<String, List<Track>>?>,
) {
        // The flags are hoisted by LanlaniaRoot, so its back handlers can close them.
        var nowPlayingExpanded by nowPlayingOpen
        var settingsOpen by settingsOpenState
        var outputSheetOpen by sheetOpen
        var queueOpen by queueOpenState
        // Local to the shell, unlike the other flags, so no back handler at the root sees it; it
        // is cleared by the two effects below.
        var lyricsOpen by remember { mutableStateOf(false) }
        var songTarget by songTargetState
        var playlistPickerTracks by tracksToAdd
        var collectionActions by playlistDraft
        // Children are drawn in call order, so each later block (player views, settings, sheets,
        // dialogs, notice) lies above the ones before it.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // A null detail means the library page; any detail value replaces it with
            // DetailScreen.
            if (model.detail == null) {
                LibraryScreen(
                    model = model,
                    onOpenOutputs = { outputSheetOpen = true },
                    onOpenSettings = { settingsOpen = true }
                )
            } else {
                // Safe to assert here because the branch runs only when the check above found
                // detail non-null in this same composition.
                DetailScreen(model = model, detail = model.detail!!)
            }

            val nowPlaying = model.nowPlaying
            // Collapse the player views once playback goes away.
            LaunchedEffect(nowPlaying == null) {
                // The key is the null check, so the effect reruns only when playback appears or
                // disappears, and it resets the flags only on disappearing.
                if (nowPlaying == null) {
                    nowPlayingExpanded = false
                    queueOpen = false
                    lyricsOpen = false
                }
            }
            // Lyrics open over the player close with it, as Back closes it.
            LaunchedEffect(nowPlayingExpanded) { if (!nowPlayingExpanded) lyricsOpen = false }
            // With no playback nothing below renders, even if a flag is still set before the
            // effect above clears it.
            nowPlaying?.let { player ->
                if (!nowPlayingExpanded) {
                    MiniPlayer(
                        model = model,
                        playing = player,
                        onOpenNowPlaying = { nowPlayingExpanded = true },
                        modifier = Modifier.align(Alignment.BottomCenter)
                    )
                }
                if (nowPlayingExpanded) {
                    NowPlayingScreen(
                        model = model,
                        playing = player,
                        onClose = { nowPlayingExpanded = false },
                        onOpenOutputs = { outputSheetOpen = true },
                        onOpenQueue = { queueOpen = true },
                        onOpenLyrics = { lyricsOpen = true },
                    )
                }
                // Lyrics and queue need the expanded player as well as their own flag, so
                // collapsing the player hides both at once.
                if (nowPlayingExpanded && lyricsOpen) {
                    LyricsScreen(
                        vm = model,
                        playing = player,
                        onClose = { lyricsOpen = false },
                    )
                }
                if (nowPlayingExpanded && queueOpen) {
                    QueueScreen(vm = model, onClose = { queueOpen = false })
                }
            }

            // Drawn after the player views, so settings cover now playing when both are open.
            if (settingsOpen) {
                SettingsScreen(
                    model = model,
                    onClose = { settingsOpen = false },
                    onOpenOutputs = { outputSheetOpen = true }
                )
            }
            // Reachable from the library, now playing and settings; whichever opened it, dismissal
            // only clears this flag.
            if (outputSheetOpen) {
                OutputSheet(model = model, onDismiss = { outputSheetOpen = false })
            }
            // Collected from the shared flow on each composition; the dialog stays up until
            // QuietHours.dismiss clears the blocked value.
            if (QuietHours.blocked.collectAsState().value) {
                QuietHoursDialog(model, Kente.colors, onDismiss = { QuietHours.dismiss() })
            }
            // Choosing add to playlist moves the track into the picker state and clears the target
            // in the same handler, so the picker replaces this sheet rather than stacking on it.
            songTarget?.let { target ->
                SongActionsSheet(
                    vm = model,
                    target = target,
                    onAddToPlaylist = {
                        playlistPickerTracks = listOf(target.track)
                        songTarget = null
                    },
                    onDismiss = { songTarget = null }
                )
            }
            // Same hand-off as the song sheet: the whole track list goes to the picker and the
            // collection sheet closes.
            collectionActions?.let { (title, tracks) ->
                CollectionActionsSheet(
                    vm = model,
                    title = title,
                    tracks = tracks,
                    onAddToPlaylist = {
                        playlistPickerTracks = tracks
                        collectionActions = null
                    },
                    onDismiss = { collectionActions = null }
                )
            }
            // Composed after both action sheets, so when it opens it lies above anything still on
            // screen.
            playlistPickerTracks?.let { tracks ->
                PlaylistPickerSheet(
                    vm = model,
                    tracks = tracks,
                    onDismiss = { playlistPickerTracks = null }
                )
            }
            // Lifted above the mini player when playback exists, using the same inset the lists
            // use; tapping it calls dismissNotice.
            model.notice?.let { notice ->
                NoticePill(
                    text = notice,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = bottomInset(nowPlaying != null) + Space.s2)
                        .clickable(
                            onClickLabel = "Hide this message",
                            onClick = model::dismissNotice
                        )
                )
            }
        }
}

/**
 * Shows a 0–100 slider seeded from volume; remember keyed on volume resets the local value
 * whenever the caller passes a new one, discarding any unreported drag.
 */
@Composable
private fun VolumeRow(volume: Int, label: String, onChange: (Int) -> Unit) {
    val colors = Kente.colors
    val value = remember(volume) { mutableFloatStateOf(volume.toFloat()) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = Space.s4),
    ) {
        Text(
            label,
            style = Kente.type.caption,
            color = colors.inkMuted,
            modifier = Modifier.padding(horizontal = Space.s2, vertical = 0.dp),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            KenteIcon(
                R.drawable.ic_volume_2,
                modifier = Modifier.padding(start = Space.s2),
                tint = colors.inkMuted,
                size = 20.dp,
            )
            // The float is truncated when reported, so a drag ending at 42.7 sends 42.
            Slider(
                value = value.floatValue,
                onValueChange = { value.floatValue = it },
                // The new volume is reported only once the drag ends.
                onValueChangeFinished = { onChange(value.floatValue.toInt()) },
                valueRange = 0f..100f,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = Space.s2),
                colors = SliderDefaults.colors(
                    thumbColor = colors.accent,
                    activeTrackColor = colors.inkMuted,
                    inactiveTrackColor = colors.surfaceSunken,
                ),
            )
            // Shows the local value, so the number follows the thumb during a drag before anything
            // is reported.
            Text(
                "${value.floatValue.toInt()}",
                style = Kente.type.caption,
                color = colors.inkMuted,
                modifier = Modifier.padding(end = Space.s2),
            )
        }
    }
}

/**
 * Renders search state in three cases: a rotating message while results are null, a no-results
 * line, or a lazy list of result sections.
 */
@Composable
fun SearchResultsList(
    vm: MainViewModel,
) {
    val colors = Kente.colors
    val search = vm.searchResults
    if (search == null) {
        RotatingMessage(
            FunMessages.search,
            Modifier.padding(Space.s4),
        )
        return
    }
    val result = search.result
    val albums = result.albums
    val tracks = result.tracks
    val artists = result.artists
    val playlists = search.playlists
    // The no-results text is shown only if the empty result belongs to the query now typed; an
    // empty result for an older query falls through to an empty list instead of a stale message.
    if (albums.isEmpty() && tracks.isEmpty() && artists.isEmpty() && playlists.isEmpty() && search.query == vm.query) {
        Text(
            "No results for \"${vm.query.trim()}\". Try another spelling.",
            modifier = Modifier.padding(Space.s4),
            color = colors.inkMuted,
            style = Kente.type.body,
        )
        return
    }
    // Passed down so the song rows can mark the track that is currently playing.
    val nowPlayingId = vm.nowPlaying?.mediaId
    val sheetActions = LocalSheetActions.current
    // Bottom padding keeps the last row reachable above the mini player and navigation bar.
    LazyColumn(contentPadding = PaddingValues(bottom = bottomInset(vm.nowPlaying != null) + Space.s4)) {
        searchResultsContent(artists, albums, playlists, tracks, vm, nowPlayingId, sheetActions, this)
    }
}

/** Fills the search result list: one headed, keyed section per non-empty result group. */
private fun searchResultsContent(
    artists: List<Artist>,
    albums: List<Album>,
    playlists: List<Playlist>,
    songs: List<Track>,
    model: MainViewModel,
    currentId: String?,
    actions: SheetActions,
    lazyColumn: LazyListScope,
) {
    // Section order is fixed: artists, albums, playlists, songs; an empty group adds neither
    // header nor rows.
    if (artists.isNotEmpty()) {
        lazyColumn.item(key = "artists-header") { SectionHeader("Artists") }
        // Keys carry a type prefix so an artist and an album with the same id still get distinct
        // keys, which a LazyColumn requires; each row reads its item back from the list by index.
        lazyColumn.itemsIndexed(
            artists,
            key = { _, artist -> "artist-${artist.id}" },
        ) { index, _ ->
            searchArtistItem(artists, index, model)
        }
    }
    if (albums.isNotEmpty()) {
        lazyColumn.item(key = "albums-header") { SectionHeader("Albums") }
        lazyColumn.itemsIndexed(
            albums,
            key = { _, album -> "album-${album.id}" },
        ) { index, _ ->
            searchAlbumItem(albums, index, model)
        }
    }
    if (playlists.isNotEmpty()) {
        lazyColumn.item(key = "playlists-header") { SectionHeader("Playlists") }
        lazyColumn.itemsIndexed(
            playlists,
            key = { _, playlist -> "playlist-${playlist.id}" },
        ) { index, _ ->
            searchPlaylistItem(playlists, index, model)
        }
    }
    if (songs.isNotEmpty()) {
        lazyColumn.item(key = "songs-header") { SectionHeader("Songs") }
        lazyColumn.itemsIndexed(
            songs,
            key = { _, track -> "song-${track.id}" },
        ) { index, _ ->
            searchSongItem(songs, index, model, currentId, actions)
        }
    }
}

/**
 * Title-styled heading with more space above than below, so it sits closer to the rows it
 * introduces.
 */
@Composable
fun SectionHeader(text: String) {
    Text(
        text = text,
        style = Kente.type.title,
        modifier = Modifier.padding(start = Space.s4, end = Space.s4, top = Space.s4, bottom = Space.s2),
    )
}

/** A 52dp cover, a title and a subtitle line and an optional trailing caption; tap to act, long-press with haptics. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ResultRow(
    coverUrl: String?,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    trailing: String? = null,
    selected: Boolean = false,
    onLongClick: (() -> Unit)? = null,
    round: Boolean = false,
) {
    val k = Kente.colors
    val haptics = LocalHapticFeedback.current
    // Remembered per haptics and callback so the wrapped lambda stays the same instance across
    // recompositions; a null onLongClick leaves long-press off.
    val longClick = onLongClick?.let { long ->
        remember(haptics, long) {
            {
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                long()
            }
        }
    }
    // The outer padding comes before clip and background, so the selected highlight is inset from
    // the screen edge; the inner padding comes after the click modifier, so the whole highlighted
    // area responds to taps.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = Space.s2)
            .clip(Radius.sm)
            .background(if (selected) k.accentSoft else Color.Transparent)
            .combinedClickable(onClick = onClick, onLongClick = longClick)
            .padding(horizontal = Space.s2, vertical = Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Cover(coverUrl, Modifier.size(52.dp), shape = if (round) CircleShape else Radius.sm)
        Column(Modifier
            .weight(1f)
            .padding(horizontal = Space.s4)) {
            Text(title, style = Kente.type.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, style = Kente.type.callout, color = k.inkMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        trailing?.let { Text(it, style = Kente.type.caption, color = k.inkMuted) }
    }
}

// ─── Components réutilisés ─────────────────────────────────────────

/** Espace réservé en bas de chaque liste pour la mini-lecture + nav-bar. */
private val MiniPlayerClearance = 88.dp

/**
 * Bottom space for scrolling content: the navigation bar's inset plus 88dp when a mini player is
 * shown, for example 24dp plus 88dp gives 112dp.
 */
@Composable
fun bottomInset(hasPlayer: Boolean): Dp {
    val navBars = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    return navBars + (if (hasPlayer) MiniPlayerClearance else 0.dp)
}

/**
 * Numbered track row: the number column becomes a speaker icon when selected, and long-press, when
 * given, fires haptic feedback before the callback.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TrackRow(
    track: Track,
    number: Int,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    val k = Kente.colors
    val haptic = LocalHapticFeedback.current
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Space.s2)
            .clip(Radius.sm)
            .background(if (selected) k.accentSoft else Color.Transparent)
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongClick?.let {
                    {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        it()
                    }
                },
            )
            .padding(horizontal = Space.s2, vertical = 10.dp),
    ) {
        // Fixed 36dp width, so titles line up whether the slot holds a number or the icon.
        Box(Modifier.width(36.dp), contentAlignment = Alignment.Center) {
            if (selected) {
                KenteIcon(R.drawable.ic_volume_2, Modifier, k.accentInk, 20.dp)
            } else {
                Text(
                    number.toString(),
                    color = k.inkMuted,
                    style = Kente.type.callout,
                )
            }
        }
        Column(
            Modifier
                .weight(1f)
                .padding(horizontal = Space.s2),
        ) {
            Text(
                track.title,
                style = Kente.type.body,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank artist drops the second line, so the row shrinks to one line of text.
            if (track.artist.isNotBlank()) {
                Text(
                    track.artist,
                    color = k.inkMuted,
                    style = Kente.type.callout,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The duration is multiplied by 1000 before formatting, so 245 becomes 245000 ms and reads
        // 4:05.
        Text(
            formatTime(track.duration * 1000L),
            color = k.inkMuted,
            style = Kente.type.caption,
        )
    }
}

/**
 * Compact bar over the bottom of the screen; tapping anywhere outside its buttons opens the full
 * player.
 */
@Composable
private fun MiniPlayer(
    model: MainViewModel,
    playing: NowPlaying,
    onOpenNowPlaying: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val p = Kente.colors
    // Modifier order matters: the navigation bar padding and the outer margin come before clip and
    // background, so the rounded card floats above the bar, and the inner padding follows the
    // click so the whole card is tappable.
    Row(
        modifier = modifier
            .navigationBarsPadding()
            .padding(horizontal = Space.s4, vertical = Space.s2)
            .fillMaxWidth()
            .clip(Radius.lg)
            .background(p.surfaceRaised)
            .border(1.dp, p.line, Radius.lg)
            .clickable(onClick = onOpenNowPlaying)
            .padding(start = Space.s2, end = Space.s1, top = Space.s2, bottom = Space.s2),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Cover(url = playing.artworkUrl, modifier = Modifier.size(48.dp), shape = Radius.sm)
        Column(
            Modifier
                .weight(1f)
                .padding(horizontal = Space.s2), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top,
        ) {
            Text(
                playing.title,
                style = Kente.type.label,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                playing.artist,
                style = Kente.type.caption,
                color = p.inkMuted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        KenteIconButton(
            icon = if (playing.isPlaying) R.drawable.ic_pause_filled else R.drawable.ic_play_filled,
            description = if (playing.isPlaying) "Pause" else "Play",
            onClick = remember(model) { { model.togglePlay() } },
        )
        // Playback started by someone else gets a stop button where the next-song button would be.
        if (playing.byOthers) {
            KenteIconButton(
                icon = R.drawable.ic_stop_filled,
                description = "Stop",
                onClick = remember(model) { { model.stop() } },
            )
        } else {
            KenteIconButton(
                icon = R.drawable.ic_skip_forward_filled,
                description = "Next song",
                onClick = remember(model) { { model.next() } },
            )
        }
    }
}

/**
 * Full-screen player: a timer polls the position, the header, favourite and seek controls depend
 * on whether the item is live, started by others or has a jw: id, and sleep, lyrics and fuzzy
 * radio sheets open from chips below.
 */
@Composable
private fun NowPlayingScreen(
  model: MainViewModel,
  playing: NowPlaying,
  onClose: () -> Unit,
  onOpenOutputs: () -> Unit,
  onOpenQueue: () -> Unit,
  onOpenLyrics: () -> Unit,
) {
  val colors = Kente.colors
  // Polls the player's position every half second; while dragging, the bar
  // keeps the value from the drag.
  val position = remember { mutableLongStateOf(0L) }
  var dragging by remember { mutableStateOf(false) }
  // The loop restarts whenever the song, play state or drag flag changes, and it reads at once
  // before the first delay, so the bar jumps to the true position right after a drag ends or a new
  // song starts.
  LaunchedEffect(playing.mediaId, playing.isPlaying, dragging) {
    while (true) {
      if (!dragging) position.longValue = model.positionMs()
      delay(500)
    }
  }
  // Kept at least 1 so the slider range 0..duration is never empty when the duration is 0 or
  // unknown.
  val duration = playing.durationMs.coerceAtLeast(1L)
  Column(
    Modifier.fillMaxSize()
      .background(colors.surface)
      .statusBarsPadding()
      .navigationBarsPadding()
      // Scrolls when the controls don't fit.
      .verticalScroll(rememberScrollState())
      .padding(horizontal = Space.s4, vertical = Space.s2),
  ) {
    Row(
      Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      KenteIconButton(R.drawable.ic_x, "Close", onClick = onClose)
      Spacer(Modifier.weight(1f))
      KenteIconButton(R.drawable.ic_layout_list, "Queue", onClick = onOpenQueue)
      OutputChip(
        label = model.selectedRenderer?.name ?: "This phone",
        icon = if (model.selectedRenderer == null) R.drawable.ic_volume_2 else R.drawable.ic_cast,
        onClick = onOpenOutputs,
      )
    }

    Spacer(Modifier.height(Space.s4))

    Cover(
      url = playing.artworkUrl,
      modifier = Modifier.fillMaxWidth().aspectRatio(1f),
    )

    Spacer(Modifier.height(Space.s8))

    // Read before the header row; it only matters for the heart on songs not played by others.
    val starred = model.starredSongs.contains(playing.mediaId)
    Row(verticalAlignment = Alignment.CenterVertically) {
      Column(Modifier.weight(1f)) {
        Text(playing.title, style = Kente.type.title, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(
          playing.artist,
          color = colors.inkMuted,
          style = Kente.type.callout,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        if (playing.byOthers) {
          Text(
            "Started by someone else on ${model.selectedRenderer?.name ?: "the player"}",
            color = colors.accentInk,
            style = Kente.type.caption,
            modifier = Modifier.padding(top = Space.s1),
          )
        }
      }
      // Someone else's playback gets no buttons here.
      if (playing.byOthers) {
        // nothing to offer
      } else if (playing.live) {
        // For a station the heart marks the station as a favorite.
        val pinned = model.isFavoriteStation(playing.mediaId.removePrefix("radio:"))
        // The station favourite uses the media id with its radio: prefix removed, while the toggle
        // call gets the whole playing item.
        KenteIconButton(
          if (pinned) R.drawable.ic_heart_filled else R.drawable.ic_heart,
          if (pinned) "Remove station from favorites" else "Add station to favorites",
          onClick = { model.toggleFavoriteStation(playing) },
          tint = if (pinned) colors.accentInk else colors.ink,
        )
      } else if (!playing.mediaId.startsWith("jw:")) {
        // jw: items get neither the playlist nor the heart button.
        val sheets = LocalSheetActions.current
        // The picker gets a one-item list built from the playing id, title and artist, opened
        // through the shared sheet actions.
        KenteIconButton(R.drawable.ic_plus, "Add to a playlist",
          onClick = { sheets.addToPlaylist(listOf(Track(playing.mediaId, playing.title, playing.artist))) })
        KenteIconButton(
          if (starred) R.drawable.ic_heart_filled else R.drawable.ic_heart,
          if (starred) "Remove from favorites" else "Add to favorites",
          onClick = { model.toggleStarred(playing) },
          tint = if (starred) colors.accentInk else colors.ink,
        )
      }
    }

    Spacer(Modifier.height(Space.s4))

    // Radio has no length to seek within, so it gets a label instead of the
    // seek bar.
    if (playing.live) {
      Text("Live radio", color = colors.accentInk, style = Kente.type.label,
        modifier = Modifier.padding(horizontal = Space.s2, vertical = Space.s4))
    } else if (playing.byOthers && playing.durationMs <= 0L) {
      // Someone else's playback without a duration shows only the elapsed
      // time.
      Text(formatTime(position.longValue), color = colors.inkMuted,
        style = Kente.type.label,
        modifier = Modifier.padding(horizontal = Space.s2, vertical = Space.s4))
    } else {
      // Clamped so a stale or overshooting position never puts the thumb outside the range.
      val value = position.longValue.coerceIn(0L, duration)
      // Each move sets dragging, which stops the poll from overwriting the thumb; the seek and the
      // reset both happen in the finish callback.
      Slider(
        value = value.toFloat(),
        onValueChange = { v ->
          dragging = true
          position.longValue = v.toLong()
        },
        // Seeks once the drag ends.
        onValueChangeFinished = { model.seek(position.longValue); dragging = false },
        valueRange = 0f..duration.toFloat(),
        colors = SliderDefaults.colors(
          thumbColor = colors.accent,
          activeTrackColor = colors.accent,
          inactiveTrackColor = colors.surfaceSunken,
        ),
      )
      Row(Modifier.fillMaxWidth().padding(horizontal = Space.s2), verticalAlignment = Alignment.Top) {
        Text(formatTime(position.longValue), color = colors.inkMuted, style = Kente.type.caption)
        Spacer(Modifier.weight(1f))
        Text(formatTime(playing.durationMs), color = colors.inkMuted, style = Kente.type.caption)
      }
    }

    Spacer(Modifier.height(Space.s2))
    Row(
      Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceEvenly,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The big play button is the same in both branches: a 72dp accent circle that calls
      // togglePlay.
      if (playing.byOthers) {
        // Someone else's playback only gets stop and play/pause.
        KenteIconButton(R.drawable.ic_stop_filled, "Stop", iconSize = 28.dp, onClick = model::stop)
        Box(
          Modifier.size(72.dp).clip(CircleShape).background(colors.accent)
            .clickable(onClick = model::togglePlay),
          contentAlignment = Alignment.Center,
        ) {
          KenteIcon(
            if (playing.isPlaying) R.drawable.ic_pause_filled else R.drawable.ic_play_filled,
            contentDescription = if (playing.isPlaying) "Pause" else "Play", tint = colors.onAccent, size = 32.dp,
          )
        }
      } else {
        KenteIconButton(
          R.drawable.ic_shuffle,
          if (playing.shuffleOn) "Shuffle is on" else "Shuffle is off",
          onClick = model::toggleShuffle,
          tint = if (playing.shuffleOn) colors.accentInk else colors.inkMuted,
        )
        KenteIconButton(R.drawable.ic_skip_back_filled, "Previous song", iconSize = 28.dp, onClick = model::previous)
        Box(
          Modifier.size(72.dp).clip(CircleShape).background(colors.accent)
            .clickable(onClick = model::togglePlay),
          contentAlignment = Alignment.Center,
        ) {
          KenteIcon(
            if (playing.isPlaying) R.drawable.ic_pause_filled else R.drawable.ic_play_filled,
            contentDescription = if (playing.isPlaying) "Pause" else "Play", tint = colors.onAccent, size = 32.dp,
          )
        }
        KenteIconButton(R.drawable.ic_skip_forward_filled, "Next song", iconSize = 28.dp, onClick = model::next)
        // Repeat modes: 0 off, 1 this song, 2 the queue.
        val repeating = playing.repeatMode != 0
        // The single-repeat icon appears only for mode 1; any value other than 1 or 2 is labelled
        // as off.
        KenteIconButton(
          if (playing.repeatMode == 1) R.drawable.ic_repeat_1 else R.drawable.ic_repeat,
          when (playing.repeatMode) {
            1 -> "Repeating this song"
            2 -> "Repeating the queue"
            else -> "Repeat is off"
          },
          onClick = model::cycleRepeat,
          tint = if (repeating) colors.accentInk else colors.inkMuted,
        )
      }
    }

    Spacer(Modifier.height(Space.s2))
    // The volume row shows only when the model reports a volume.
    if (model.volume >= 0) VolumeRow(
      volume = model.volume,
      label = "Volume on ${model.selectedRenderer?.name ?: "the player"}",
      onChange = model::changeVolume,
    )
    // Sleep timer state comes from a shared flow, so a timer set elsewhere shows here too.
    val sleep by SleepTimer.state.collectAsState()
    var sleepOpen by remember { mutableStateOf(false) }
    // While a sleep timer runs, the clock for the minutes-left label is
    // refreshed every 15 seconds.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on the whole state: a new or cancelled timer restarts the loop, and once inactive the
    // loop ends after its current wait.
    LaunchedEffect(sleep) {
      while (sleep.active) {
        now.longValue = System.currentTimeMillis()
        delay(15_000)
      }
    }
    Spacer(Modifier.height(Space.s2))
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top,
      horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
      // End of song wins over an end time; with neither set the chip reads Sleep timer.
      val label = when {
        sleep.endOfSong -> "Sleep: after this song"
        sleep.endsAtMs != null -> {
          // Rounds the remaining time up to whole minutes: 90,000 ms left gives (90,000 + 59,999)
          // / 60,000 = 2, and a time already past is shown as 1 min.
          val left = ((sleep.endsAtMs ?: now.longValue) - now.longValue + 59_999) / 60_000
          "Sleep in ${left.coerceAtLeast(1)} min"
        }
        else -> "Sleep timer"
      }
      OutputChip(
        label = label,
        icon = R.drawable.ic_moon,
        onClick = { sleepOpen = true },
      )
      // No lyrics for radio, someone else's playback or jw: items.
      if (playing.live || playing.byOthers || playing.mediaId.startsWith("jw:")) {
        // nothing to offer
      } else {
        OutputChip(
          label = "Lyrics", icon = R.drawable.ic_lyrics,
          onClick = onOpenLyrics,
        )
      }
    }
    if (sleepOpen) {
      // Live streams are passed cancelable false; the sheet itself decides what that changes.
      SleepSheet(
        active = sleep.active, cancelable = !playing.live,
        onDismiss = { sleepOpen = false },
      )
    }
    // Collected even when the chip is hidden, so the label is correct the moment the chip appears.
    val fuzzy by FuzzyRadio.active.collectAsState()
    var fuzzyMenu by remember { mutableStateOf(false) }
    // Fuzzy radio isn't offered for radio, someone else's playback, jw: or
    // recv: items.
    if (!playing.live && !playing.byOthers && !playing.mediaId.startsWith("jw:")
      && !playing.mediaId.startsWith("recv:")) {
      Row(Modifier.fillMaxWidth().padding(top = Space.s2),
        verticalAlignment = Alignment.Top) {
        OutputChip(
          label = if (fuzzy) "Fuzzy radio · on" else "Fuzzy radio",
          icon = R.drawable.ic_link,
          onClick = { fuzzyMenu = true },
        )
      }
    }
    // The sheet can stay open after the chip hides, for instance when the next item is live.
    if (fuzzyMenu) {
      FuzzySheet(model, playing, onDismiss = { fuzzyMenu = false })
    }

    Spacer(Modifier.height(Space.s4))
    // Draws nothing when there is no error.
    ErrorNote(model.error, onClose = model::dismissError)
  }
}

/** Asks whether to play on this phone while the streamer's quiet hours are on. */
@Composable
private fun QuietHoursDialog(model: MainViewModel, colors: KenteColors, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = colors.surfaceRaised,
        title = {
            Text(
                "The house has rules",
                color = colors.ink,
                style = Kente.type.title
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
                // The quiet hours description has " to " replaced by " until " so it reads as a
                // sentence.
                Text(
                    "The streamer stays quiet from ${QuietHours.describe().replace(" to ", " until ")}. " +
                        "Play on this phone instead?",
                    color = colors.inkMuted,
                    style = Kente.type.body
                )
                // Shifted left by one spacing step so the text button lines up with the paragraph
                // above it.
                KenteTextButton(
                    text = "Play on the streamer anyway (1 hour)",
                    onClick = model::dismissQuietHours,
                    modifier = Modifier.offset(x = -Space.s4)
                )
            }
        },
        confirmButton = {
            KenteTextButton(
                text = "Play on this phone",
                onClick = model::playOnThisPhone
            )
        },
        dismissButton = ScreenSlots.quietHoursCancel
    )
}

/** Picks where playback goes. Renderers are scanned as soon as the sheet opens. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun OutputSheet(model: MainViewModel, onDismiss: () -> Unit) {
    // Colors are read once here and passed down, so the sheet and its content share one palette.
    val colors = Kente.colors
    // Runs once each time the sheet enters composition, so every opening starts a fresh scan.
    LaunchedEffect(Unit) { model.scanRenderers() }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = Radius.sheet,
        containerColor = colors.surfaceRaised,
        contentColor = colors.ink,
        dragHandle = { BottomSheetDefaults.DragHandle(color = colors.lineStrong) }
    ) {
        OutputSheetContent(model, onDone = onDismiss, colors = colors)
    }
}

/** Output picker: this phone plus the renderers found on the network. */
@Composable
internal fun OutputSheetContent(
    model: MainViewModel,
    onDone: () -> Unit,
    colors: KenteColors,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(horizontal = Space.s4)
            .padding(bottom = Space.s4),
        verticalArrangement = Arrangement.spacedBy(Space.s2),
    ) {
        Text("Play on", style = Kente.type.title)
        OutputRow(
            "This phone",
            R.drawable.ic_volume_2,
            selected = model.selectedRenderer == null,
            onClick = remember(model, onDone) { { model.selectRenderer(null); onDone() } },
        )
        // partition returns the matching renderers first, so vpn holds those reached over the VPN
        // and casts holds the rest; the local ones are listed first.
        val (vpn, casts) = model.renderers.partition { it.id in model.renderersViaVpn }
        casts.forEach { renderer ->
            OutputRow(
                renderer.name, R.drawable.ic_cast,
                selected = model.selectedRenderer?.id == renderer.id,
                onClick = remember(model, renderer, onDone) {
                    { model.selectRenderer(renderer); onDone() }
                },
            )
        }
        if (vpn.isNotEmpty()) {
            Text(
                "At home (via VPN)",
                style = Kente.type.caption, color = colors.inkMuted,
                modifier = Modifier.padding(start = Space.s4, top = Space.s2),
            )
            vpn.forEach { renderer ->
                OutputRow(
                    renderer.name, R.drawable.ic_globe,
                    selected = model.selectedRenderer?.id == renderer.id,
                    onClick = remember(model, renderer, onDone) {
                        { model.selectRenderer(renderer); onDone() }
                    },
                )
            }
        }
        // The volume row appears only for a chosen renderer with a reported volume; a negative
        // volume hides it.
        if (model.selectedRenderer != null && model.volume >= 0) {
            VolumeRow(
                volume = model.volume,
                label = "Volume on ${model.selectedRenderer?.name}",
                onChange = remember(model) { { v: Int -> model.setVolume(v) } },
            )
        }
        // Keyed on the renderer id, so the volume is fetched when the sheet opens and again after
        // every change of renderer.
        LaunchedEffect(model.selectedRenderer?.id) {
            model.syncVolumeFromRenderer()
        }
        // A null rooms value hides the section; an empty list shows it with its empty message.
        model.rooms?.let {
            RoomsList(it, remember(model) {
                { a, t, c -> model.assignRoomToRenderer(a, t, c) }
            })
        }
        // The empty message waits until scanning ends, so it never flashes during a scan.
        if (model.scanning) {
            RotatingMessage(FunMessages.players, style = Kente.type.caption)
        } else if (model.renderers.isEmpty()) {
            Text(
                "No players found on your network.",
                color = colors.inkMuted, style = Kente.type.caption,
            )
        }
        // Disabled during a scan, so repeated taps cannot start overlapping scans.
        KenteTextButton(
            "Look again",
            remember(model) { { model.scanRenderers() } },
            enabled = !model.scanning,
        )
    }
}

/**
 * The rooms list. Per room: an on/off switch and a volume slider. The slider is
 * enabled only while the room is on and reports the new volume when the drag
 * finishes. A room that is offline shows "Not connected" under its name.
 */
@Composable
private fun RoomsList(
    rooms: List<Room>,
    onChange: (Room, Int?, Boolean) -> Unit,
) {
    val colors = Kente.colors
    Column(modifier = Modifier.fillMaxWidth().padding(top = Space.s4)) {
        Text(
            text = "Rooms",
            color = colors.inkMuted,
            style = Kente.type.caption,
            modifier = Modifier.padding(horizontal = Space.s2),
        )
        // The heading stays even with no rooms, followed by the empty message.
        if (rooms.isEmpty()) {
            Text(
                text = "No speakers have joined yet.",
                color = colors.inkMuted,
                style = Kente.type.caption,
                modifier = Modifier.padding(horizontal = Space.s2, vertical = Space.s2),
            )
        }
        for (room in rooms) {
            // Local slider value, reset whenever the room or its reported volume changes.
            var volume by remember(room.id, room.volume) {
                mutableFloatStateOf(room.volume.toFloat())
            }
            Column(modifier = Modifier.fillMaxWidth().padding(top = Space.s2)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(horizontal = Space.s2),
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(text = room.name, style = Kente.type.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (!room.online) {
                            Text(
                                text = "Not connected",
                                color = colors.inkMuted,
                                style = Kente.type.caption,
                            )
                        }
                    }
                    // Toggling sends the room, its current local slider volume and the new on
                    // state together.
                    Switch(
                        checked = room.on,
                        onCheckedChange = { checked -> onChange(room, volume.toInt(), checked) },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = colors.surfaceRaised,
                            checkedTrackColor = colors.accent,
                            uncheckedThumbColor = colors.inkMuted,
                            uncheckedTrackColor = colors.surfaceSunken,
                        ),
                        modifier = Modifier.semantics {
                            contentDescription = "${room.name} plays along"
                        },
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Slider(
                        value = volume,
                        onValueChange = { volume = it },
                        valueRange = 0f..100f,
                        onValueChangeFinished = { onChange(room, volume.toInt(), true) },
                        enabled = room.on,
                        colors = SliderDefaults.colors(
                            thumbColor = colors.accent,
                            activeTrackColor = colors.inkMuted,
                            inactiveTrackColor = colors.surfaceSunken,
                        ),
                        modifier = Modifier.weight(1f).padding(horizontal = Space.s2)
                            .semantics { contentDescription = "Volume in ${room.name}" },
                    )
                    Text(
                        text = "${volume.toInt()}",
                        color = colors.inkMuted,
                        style = Kente.type.caption,
                        modifier = Modifier.padding(end = Space.s2),
                    )
                }
            }
        }
    }
}

/**
 * Selectable output row: the selected row gets a soft accent background, an accent icon and a
 * trailing check.
 */
@Composable
fun OutputRow(name: String, icon: Int, selected: Boolean, onClick: () -> Unit) {
    val kc = Kente.colors
    Row(
        Modifier
            .fillMaxWidth()
            .clip(Radius.sm)
            .background(if (selected) kc.accentSoft else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = Space.s4, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        KenteIcon(icon, tint = if (selected) kc.accentInk else kc.ink)
        Text(name, style = Kente.type.body, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier
            .weight(1f)
            .padding(horizontal = Space.s4))
        if (selected) KenteIcon(R.drawable.ic_check, contentDescription = "Selected", tint = kc.accentInk)
    }
}

/**
 * Error banner of up to three lines; with a close callback it shows an X button and narrows the
 * end padding to make room for it.
 */
@Composable
fun ErrorNote(message: String?, modifier: Modifier = Modifier, onClose: (() -> Unit)? = null) {
    if (message == null) return
    val kc = Kente.colors
    Row(
        modifier
            .fillMaxWidth()
            .clip(Radius.sm)
            .background(kc.surfaceSunken)
            .padding(
                start = Space.s4,
                top = Space.s4,
                end = if (onClose != null) Space.s1 else Space.s4,
                bottom = Space.s4,
            ),
        verticalAlignment = Alignment.Top,
    ) {
        KenteIcon(R.drawable.ic_alert_circle, size = 20.dp)
        Spacer(Modifier.width(Space.s2))
        Text(message, style = Kente.type.callout, maxLines = 3, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f), textAlign = TextAlign.Start)
        if (onClose != null) {
            // Pulled up 12dp so the button lines up with the first text line despite its own touch
            // padding.
            KenteIconButton(R.drawable.ic_x, description = "Close this message", onClick = onClose, iconSize = 20.dp, modifier = Modifier.offset(y = -12.dp))
        }
    }
}

/**
 * Formats milliseconds as m:ss, or h:mm:ss from one hour up: 65,000 gives 1:05, 3,725,000 gives
 * 1:02:05.
 */
fun formatTime(ms: Long): String {
    // Whole seconds, truncated; a negative input is clamped to 0 and shows 0:00.
    val total = (ms / 1000).coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    // Minutes are not zero-padded without hours, so ten minutes reads 10:00 and five reads 5:00.
    return if (h >= 1) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
