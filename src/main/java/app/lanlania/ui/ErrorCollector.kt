package app.lanlania.ui

import kotlinx.coroutines.flow.FlowCollector

internal class ErrorCollector(private val model: MainViewModel) : FlowCollector<String?> {
    /** Each emitted message becomes the model's error. */
    override suspend fun emit(value: String?) {
        // A null message is passed on as well, reaching setError unchanged.
        model.setError(value)
    }
}
