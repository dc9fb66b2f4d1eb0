package app.lanlania.player

// Stops playback on the renderer.
internal suspend fun UpnpPlayer.stopClient() {
    // wantPlay and positionMillis are left unchanged here.
    client.stop()
}
