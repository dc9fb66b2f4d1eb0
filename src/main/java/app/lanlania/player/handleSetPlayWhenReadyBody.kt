package app.lanlania.player

import kotlinx.coroutines.launch

private suspend fun UpnpPlayer.handleSetPlayWhenReadyBody(playWhenReady: Boolean) {
    // Quiet hours only block the start of playback; once playback is wanted,
    // pause/resume still go through (see the wantPlay guard).
    if (playWhenReady && !wantPlay && QuietHours.active()) {
        QuietHours.block(); return
    }
    // Read once so the null check and the call use the same value.
    val ext = external
    if (ext != null) { runCommand { ext(playWhenReady) }; return }

    // Transport has ended (STATE_ENDED): rebuild the whole queue to play again.
    if (transportState == 4 && playWhenReady) {
        // Replay starts at index 0.
        val q = entries.map { it.track }
        playQueue(q, 0)
        return
    }
    if (!loadPending) { runCommand(playWhenReady) {
        if (playWhenReady) client.play() else client.pause()
        wantPlay = playWhenReady
    }; return }
    // While a load is pending, a pause request is ignored and loadPending stays set.
    if (!playWhenReady) return
    // A load is pending: reload at the saved position before playing, then restart monitoring.
    loadPending = false
    val target = positionMillis
    monitor?.cancel(); stopWatching()
    runCommand(true) { seekTo(this, target); client.play() }
    monitor = scope.launch { monitorLoop() }
}
