package app.lanlania.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The spacing scale: four steps, s1..s8.
 */
object Space {
	/**
	 * Each name is its multiple of 4dp: s4 = 4 × 4dp = 16dp.
	 */
	val s1: Dp = 4.dp
	val s2: Dp = 8.dp
	val s4: Dp = 16.dp
	val s8: Dp = 32.dp
}
