@file:JvmName("EqualizerFxKt")

package app.lanlania.player

/** The preset's dB curve, linearly interpolated across the current number
 *  of bands and scaled to millibels. */
internal fun EqPreset.levelsFor(state: EqState): List<Int> =
    List(state.levels.size) { i ->
        val pos = if (state.levels.size == 1) 0f
        else i.toFloat() * (this.db.size - 1) / (state.levels.size - 1)
        val lo = pos.toInt().coerceIn(0, this.db.size - 1)
        // The last band has no next point, so hi stays at the final index.
        val hi = (lo + 1).coerceAtMost(this.db.size - 1)
        // Example: a 5-point curve on 10 bands puts band 4 at pos 1.78, between points 1 and 2.
        val db = this.db[lo] + (this.db[hi] - this.db[lo]) * (pos - lo)
        (db * 100).toInt().coerceIn(state.minLevel, state.maxLevel)
    }
