package app.lanlania.player

import com.google.common.util.concurrent.SettableFuture

private suspend fun runAndSetFuture(block: suspend () -> Unit, future: SettableFuture<Any?>) {
    // The future gets null on success and on failure; errors are rethrown, not stored.
    try { block() } catch (e: Throwable) { future.set(null); throw e }
    future.set(null)
}
