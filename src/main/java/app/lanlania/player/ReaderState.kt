/*
 * Immutable snapshot of reading progress that ReaderService turns into its notification and stop
 * decision.
 */
package app.lanlania.player

data class ReaderState(
    val title: String = "",
    val paragraphs: List<String> = emptyList(),
    val spoken: List<String> = emptyList(),
    val rate: Float = 1f,
    val index: Int = 0,
    val speaking: Boolean = false,
    val note: String? = null,
)
