package app.lanlania.ui

import kotlinx.coroutines.flow.FlowCollector

internal class NowPlayingCollector(private val model: MainViewModel) : FlowCollector<String> {
    /** Refresh now-playing from the attached player, if any. */
    override suspend fun emit(value: String) {
        // The emitted string is unused; it only signals that a refresh is due.
        val p = model.attached
        if (p != null) model.refreshNowPlaying(p)
    }
}
