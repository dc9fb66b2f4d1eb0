package app.lanlania.ui

import app.lanlania.upnp.Renderer

internal class RefreshSavedRenderer(
    private val saved: Renderer,
    private val model: MainViewModel,
) {
    suspend fun run() {
        // A failed discovery or an id no longer found yields null, leaving the selection as is.
        val fresh = runCatching { model.discovery.discover() }.getOrNull()
            ?.firstOrNull { it.id == saved.id }
        // Don't yank the selection if the user picked something else meanwhile.
        if (fresh != null && fresh != saved && model.selectedRenderer?.id == saved.id) {
            model.applyOutput(fresh, true)
        }
    }
}
