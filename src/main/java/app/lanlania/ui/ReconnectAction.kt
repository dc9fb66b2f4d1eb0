/*
 * Pings the server; if that fails, a rejected login returns the app to setup step 1, and any other
 * error only sets a message.
 */
package app.lanlania.ui

import app.lanlania.data.SubsonicClient
import java.util.concurrent.CancellationException

internal class ReconnectAction(
    private val client: SubsonicClient,
    private val model: MainViewModel,
) {
    suspend fun run() {
        try {
            client.ping()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (model.loginRejected(e)) {
                // The server refused the credentials: back to the login step.
                model.setError("The server didn't accept your login. Check the details and try again.")
                model.setSetupStep(1)
                model.setStage(Stage.Setup)
            } else {
                model.setError("Couldn't reach your server, so this is what was saved last time. It tries again when the connection changes.")
            }
        }
    }
}
