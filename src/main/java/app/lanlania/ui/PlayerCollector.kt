package app.lanlania.ui

import androidx.media3.common.Player
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards every emitted player to the model, one attach call per emission.
 */
internal class PlayerCollector(private val model: MainViewModel) : FlowCollector<Player> {
    /** A controller connected — hand it to the model. */
    override suspend fun emit(value: Player) {
        model.attach(value)
    }
}
