package app.lanlania.snapcast

/**
 * Offset between our monotonic clock and the server's: the median of the most
 * recent samples. `serverTime = localTime + diffUs`.
 */
class TimeSync {
    @Volatile
    var diffUs = 0L
        private set

    @Volatile
    var ready = false
        private set

    private val samples = ArrayDeque<Long>()

    fun add(clientToServerUs: Long, serverToClientUs: Long) {
        // Halving the difference of the two legs cancels symmetric latency.
        synchronized(samples) {
            // With legs of diff + d and -diff + d, the result is diff. For example, 5300 and -4700
            // give 5000.
            samples.addLast((clientToServerUs - serverToClientUs) / 2)
            while (samples.size > MAX) samples.removeFirst()
            // Median of up to 100 samples, taking the upper middle when the count is even.
            diffUs = samples.sorted()[samples.size / 2]
            // At least five samples are needed before the offset is trusted.
            ready = samples.size >= 5
        }
    }

    fun reset() {
        synchronized(samples) {
            samples.clear()
            ready = false
        }
    }

    private companion object {
        const val MAX = 100
    }
}
