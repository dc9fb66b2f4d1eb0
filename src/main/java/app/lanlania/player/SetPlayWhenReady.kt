package app.lanlania.player

internal suspend fun UpnpPlayer.setPlayWhenReady(playWhenReady: Boolean) {
    if (playWhenReady) client.play() else client.pause()
    // wantPlay is set only after the client call returns without throwing.
    wantPlay = playWhenReady
}
