package app.lanlania.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The whole palette. Each role is named for what it *does*, not how it
 * looks.
 */
class KenteColors internal constructor(
    val surface: Color,
    val surfaceRaised: Color,
    val surfaceSunken: Color,

    val ink: Color,
    val inkMuted: Color,

    val line: Color,
    val lineStrong: Color,

    val accent: Color,
    val onAccent: Color,
    val accentSoft: Color,
    val accentInk: Color,
)
