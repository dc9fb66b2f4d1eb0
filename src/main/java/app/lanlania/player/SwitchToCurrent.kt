package app.lanlania.player

// Switches to the entry at currentUid, keeping the current wantPlay. currentUid must be valid on every call
internal suspend fun UpnpPlayer.switchToCurrent() {
    // The !! throws NullPointerException if no entry matches currentUid.
    switchTo(entry(currentUid)!!, wantPlay)
}
