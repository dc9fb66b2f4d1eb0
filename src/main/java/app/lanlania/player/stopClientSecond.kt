package app.lanlania.player

/**
 * Same single client.stop() call as stopClientFirst; failures reach the caller.
 */
private suspend fun UpnpPlayer.stopClientSecond() {
    client.stop()
}
