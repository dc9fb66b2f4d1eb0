package app.lanlania.player

/**
 * The current equalizer state, as observable by whatever UI wants to draw
 * it.
 */
data class EqState(
    val available: Boolean = false,
    val on: Boolean = false,
    val centerHz: List<Int> = emptyList(),
    val levels: List<Int> = emptyList(),
    val minLevel: Int = -1500,
    val maxLevel: Int = 1500,
) {
    /**
     * Null unless the levels exactly equal some preset's curve for this band layout.
     */
    val preset: EqPreset? get() = EqPreset.entries.find { it.levelsFor(this) == levels }
}
