package app.lanlania.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.lanlania.player.ReceiverService
import app.lanlania.player.RoomSpeakerService

@Composable
fun LanlaniaRoot(vm: MainViewModel) {
    // Overlay flags survive configuration changes.
    val drawerOpen = rememberSaveable { mutableStateOf(false) }
    val sheetOpen = rememberSaveable { mutableStateOf(false) }
    val settingsOpen = rememberSaveable { mutableStateOf(false) }
    // Targets of the song sheet actions; null while nothing is pending.
    val songTarget = remember { mutableStateOf<SongTarget?>(null) }
    // Held with remember, so pending targets are cleared on configuration change, unlike the
    // flags.
    val tracksToAdd = remember { mutableStateOf<List<Track>?>(null) }
    val playlistDraft = remember { mutableStateOf<Pair<String, List<Track>>?>(null) }
    val nowPlayingOpen = rememberSaveable { mutableStateOf(false) }
    val queueOpen = rememberSaveable { mutableStateOf(false) }
    // One action set for the whole app, shared through LocalSheetActions.
    val actions = remember {
        SheetActions(
            { songTarget.value = it },
            { tracksToAdd.value = it },
            { title, tracks -> playlistDraft.value = title to tracks },
        )
    }
    when (vm.stage) {
        Stage.Starting -> StartingScreen()
        Stage.Setup -> SetupScreen(vm)
        Stage.Ready -> {
            val context = LocalContext.current
            val appContext = context.applicationContext
            // The receiver service runs whenever the device should be findable.
            val findable = vm.receiverMode || vm.receiverAlways
            LaunchedEffect(findable) {
                if (findable) ReceiverService.start(appContext)
                else ReceiverService.stop(appContext)
            }
            val lifecycle = LocalLifecycleOwner.current
            // Read by the lifecycle observer and onDispose, which would otherwise keep the value
            // from their first composition without restarting the effect.
            val latestFindable = rememberUpdatedState(findable)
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
            LaunchedEffect(roomStopped) {
                if (roomStopped) {
                    // Resetting to false lets the next external stop change the key again; left
                    // true, a later stop would not rerun this effect.
                    RoomSpeakerService.stopped.value = false
                    // Guarded so an external stop only ever switches the toggle off.
                    if (vm.roomSpeaker) vm.toggleRoomSpeaker()
                }
            }
            val roomOn = rememberUpdatedState(vm.roomSpeaker)
            // On each ON_START the receiver is restarted if it should be findable. Leaving this
            // composition stops the receiver unless it should stay findable, and stops the room
            // speaker if it was on.
            DisposableEffect(lifecycle) {
                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_START && latestFindable.value) {
                        ReceiverService.start(appContext)
                    }
                }
                lifecycle.lifecycle.addObserver(observer)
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
            if (vm.receiverMode) {
                // The effects above stay active in receiver mode; the back handlers and shell are
                // skipped.
                ReceiverScreen(vm); return
            }
            // Platform back closes the innermost open layer first.
            BackHandler(enabled = drawerOpen.value) { drawerOpen.value = false }
            BackHandler(enabled = nowPlayingOpen.value) { nowPlayingOpen.value = false }
            BackHandler(enabled = queueOpen.value) { queueOpen.value = false }
            // Inside a detail page, back leaves the page.
            val detailOpen = !drawerOpen.value && vm.detail != null
            BackHandler(enabled = detailOpen) { vm.back() }
            // With a query typed, back clears it.
            val searching = !drawerOpen.value && vm.detail == null &&
                    !vm.query.isBlank()
            BackHandler(enabled = searching) { vm.search("") }
            // BackHandler callbacks registered later take precedence, so this order sets priority:
            // settings, then search, detail, queue, now playing, and drawer last.
            BackHandler(enabled = settingsOpen.value) { settingsOpen.value = false }
            CompositionLocalProvider(LocalSheetActions provides actions) {
                LanlaniaShell(
                    vm, sheetOpen, settingsOpen, drawerOpen, nowPlayingOpen, queueOpen,
                    songTarget, tracksToAdd, playlistDraft
                )
            }
        }
    }
}

// Space kept free for the mini player.
private val MiniPlayerClearance = 88.dp
