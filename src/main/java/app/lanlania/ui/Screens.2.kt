package app.lanlania.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.lanlania.data.Track
import app.lanlania.player.ReceiverService
import app.lanlania.player.RoomSpeakerService

private fun readFlag1(state: MutableState<Boolean>) =
    state.value

internal fun writeFlag2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag4(state: MutableState<Boolean>) =
    state.value

private fun writeFlag5(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag7(state: MutableState<Boolean>) =
    state.value

private fun writeFlag8(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSongTarget10(state: MutableState<SongTarget?>) =
    state.value

private fun readTracks13(state: MutableState<List<Track>?>) =
    state.value

private fun readPair16(state: MutableState<Pair<String, List<Track>>?>) =
    state.value

private fun readFlag19(state: MutableState<Boolean>) =
    state.value

internal fun writeFlag20(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag22(state: MutableState<Boolean>) =
    state.value

internal fun writeFlag23(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Observes the owner's lifecycle so the wanted player services are started again on resume.
private fun DisposableEffectScope.lanlaniaRootDisposable33(
    lifecycleOwner: LifecycleOwner,
    context: Context,
    receiverAccessActive: State<Boolean>,
    roomSpeakerAccessActive: State<Boolean>,
): DisposableEffectResult {
    // The State holders are read when each event arrives, so resume uses the current access flags,
    // not those from when the effect started.
    val lifecycleObserver = LifecycleEventObserver { _, event ->
        lanlaniaRootResume33(context, receiverAccessActive, roomSpeakerAccessActive, event)
    }
    // If the owner is already resumed, adding the observer replays the missed events, so ON_RESUME
    // can fire right away and start the services.
    lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
    // Removing the observer on dispose keeps a left composition from starting services and keeps a
    // restarted effect from stacking a second observer.
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
    }
}

private fun lanlaniaRootResume33(
    context: Context,
    receiverAccessActive: State<Boolean>,
    roomSpeakerAccessActive: State<Boolean>,
    event: Lifecycle.Event,
) {
    // Only resume starts services; other events are ignored.
    if (event == Lifecycle.Event.ON_RESUME) {
        // Each service is checked on its own, so both may start.
        if (receiverWanted(receiverAccessActive)) {
            ReceiverService.start(context)
        }
        if (roomSpeakerWanted(roomSpeakerAccessActive)) {
            RoomSpeakerService.start(context)
        }
    }
}
