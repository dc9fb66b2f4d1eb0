package app.lanlania.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Typography as a single curve, not a scale-per-use.
 *
 * The large title claims hierarchy with weight (650 at 34sp) and a slightly
 * tightened `letterSpacing`; the caption is opened up a little instead.
 *
 * Sizes are non-linear: the curve accelerates near the top.
 */
class KenteType internal constructor(
    val largeTitle: TextStyle = TextStyle(
        fontSize = 34.sp,
        lineHeight = 40.sp,
        fontWeight = FontWeight(650),
        fontFamily = AfacadFlux,
        letterSpacing = -0.4.sp
    ),

    val title: TextStyle = TextStyle(
        fontSize = 22.sp,
        lineHeight = 28.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = AfacadFlux
    ),

    val body: TextStyle = TextStyle(
        fontSize = 17.sp,
        lineHeight = 24.sp,
        fontWeight = FontWeight(420),
        fontFamily = AfacadFlux
    ),

    val callout: TextStyle = TextStyle(
        fontSize = 15.sp,
        lineHeight = 20.sp,
        fontWeight = FontWeight(420),
        fontFamily = AfacadFlux
    ),

    val label: TextStyle = TextStyle(
        fontSize = 15.sp,
        lineHeight = 20.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = AfacadFlux
    ),

    val caption: TextStyle = TextStyle(
        fontSize = 12.sp,
        lineHeight = 16.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = AfacadFlux,
        letterSpacing = 0.2.sp
    )
)
