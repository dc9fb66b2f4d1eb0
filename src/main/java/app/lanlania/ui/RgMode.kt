/*
 * Defines three modes, each paired with a fixed human-readable label string.
 */
package app.lanlania.ui

enum class RgMode(val label: String) {
	Off("Off"), Track("Each song"), Album("Whole albums")
}
