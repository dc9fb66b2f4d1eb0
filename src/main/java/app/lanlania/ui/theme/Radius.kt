package app.lanlania.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * Corner shapes named by intent, so call sites don't pass raw `dp` — the
 * same idea as [Space], applied to corners.
 */
object Radius {
    /** Small corners. */
    val sm = RoundedCornerShape(10.dp)

    /** Medium corners. */
    val md = RoundedCornerShape(18.dp)

    /** Large corners. */
    val lg = RoundedCornerShape(28.dp)

    /** Top-rounded bottom sheet. */
    val sheet = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)

    /** Full capsule. */
    val pill = RoundedCornerShape(50)
}
