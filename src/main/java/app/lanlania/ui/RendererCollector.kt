package app.lanlania.ui

import app.lanlania.upnp.Renderer
import kotlinx.coroutines.flow.FlowCollector

internal class RendererCollector(private val model: MainViewModel) : FlowCollector<Renderer?> {
    /** A renderer was chosen: make it the selected one. */
    override suspend fun emit(value: Renderer?) {
        // A null renderer is forwarded too, so setSelectedRenderer receives null.
        model.setSelectedRenderer(value)
    }
}
