/*
 * Sends a star change to the server, then invalidates favorites and reloads them if shown; on
 * failure the local star flips back and an error is set.
 */
package app.lanlania.ui

import app.lanlania.data.StarKind
import app.lanlania.data.SubsonicClient
import java.util.concurrent.CancellationException

internal class ToggleStarAction(
    private val client: SubsonicClient,
    private val kind: StarKind,
    private val id: String,
    private val want: Boolean,
    private val model: MainViewModel,
) {
    suspend fun run() {
        try {
            client.setStarred(kind, id, want)
            // Favorites changed; force a fresh load next visit.
            model.loaded.remove(Section.Favorites)
            if (model.section == Section.Favorites) model.ensureLoaded(Section.Favorites)
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than treated as a failed update, so the star isn't
            // reverted.
            throw e
        } catch (e: Exception) {
            model.setStarredLocally(kind, id, !want)   // revert the local star
            model.setError("Couldn't update your favorites.")
        }
    }
}
