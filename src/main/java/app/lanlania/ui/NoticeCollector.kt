package app.lanlania.ui

import kotlinx.coroutines.flow.FlowCollector

internal class NoticeCollector(private val model: MainViewModel) : FlowCollector<String> {
    /** A notice arrived — raise its toast. */
    override suspend fun emit(value: String) {
        // Every notice is forwarded as is; nothing is filtered or deduplicated here.
        model.showNotice(value)
    }
}
