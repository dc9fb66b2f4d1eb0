package app.lanlania.player

/**
 * Exceptions from client.stop() propagate to the caller; nothing is caught here.
 */
private suspend fun UpnpPlayer.stopClientFirst() {
    client.stop()
}
