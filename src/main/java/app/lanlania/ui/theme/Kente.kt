package app.lanlania.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import app.lanlania.R

/**
 * Kente — the app's design tokens.
 *
 * Colors and type are read through composition locals provided by
 * [KenteTheme]; spacing and corner shapes live in [Space] and [Radius].
 */
object Kente {
    /**
     * Callable only from composable code; returns whichever palette the nearest KenteTheme
     * provided.
     */
    val colors: KenteColors
        @Composable @ReadOnlyComposable get() = LocalKenteColors.current

    val type: KenteType
        @Composable @ReadOnlyComposable get() = LocalKenteType.current
}

private val KenteLight = KenteColors(
    surface = Color(0xFFFAF7F2),
    surfaceRaised = Color(0xFFFFFFFF),
    surfaceSunken = Color(0xFFEFE9E0),

    ink = Color(0xFF1C1814),
    inkMuted = Color(0xFF6B6158),

    line = Color(0xFFE6DFD5),
    lineStrong = Color(0xFF8F8275),

    accent = Color(0xFFB8461B),
    onAccent = Color(0xFFFFFFFF),
    accentSoft = Color(0xFFF6E2D5),
    accentInk = Color(0xFF9C3A14),
)

private val KenteDark = KenteColors(
    surface = Color(0xFF151210),
    surfaceRaised = Color(0xFF221E1B),
    surfaceSunken = Color(0xFF0F0D0B),

    ink = Color(0xFFF4EEE6),
    inkMuted = Color(0xFFA99E93),

    line = Color(0xFF2E2925),
    lineStrong = Color(0xFF80766C),

    accent = Color(0xFFEE7A49),
    onAccent = Color(0xFF1C1814),
    accentSoft = Color(0xFF3B2519),
    accentInk = Color(0xFFF39367),
)

// One family, everywhere (display, body, UI). Variable: one resource for
// every style — a weight is a coordinate on the wght axis, not a separate file.
internal val AfacadFlux =
	FontFamily(
		afacad(420),
		afacad(500),
		afacad(600),
		afacad(650),
	)

/**
 * FontWeight lets Compose match this entry to a requested weight, and the wght variation makes the
 * one file draw at that weight. For example, FontWeight.SemiBold (600) in KenteType selects
 * afacad(600), which renders at wght 600.
 */
@OptIn(androidx.compose.ui.text.ExperimentalTextApi::class)
private fun afacad(weight: Int) =
	Font(
		resId = R.font.afacad_flux,
		weight = FontWeight(weight),
		variationSettings = FontVariation.Settings(FontVariation.weight(weight)),
	)

/**
 * These defaults apply outside KenteTheme, so Kente.colors reads the light palette and a default
 * KenteType instead of failing.
 */
internal val LocalKenteColors = staticCompositionLocalOf { KenteLight }
internal val LocalKenteType = staticCompositionLocalOf { KenteType() }

@Composable
fun KenteTheme(
    dark: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colors = if (dark) KenteDark else KenteLight
    val type = KenteType()
    // Built from the same dark flag as the colors, so Material components and Kente tokens always
    // agree on light or dark.
    val scheme = materialScheme(colors, dark)

    CompositionLocalProvider(
        LocalKenteColors provides colors,
        LocalKenteType provides type,
    ) {
        MaterialTheme(colorScheme = scheme) {
            // Default every glyph to ink inside the theme. Without a Surface,
            // LocalContentColor falls through to `Color.Black`, so any
            // Text/Icon that doesn't explicitly set a color renders black text
            // on the light surface.
            Surface(color = colors.surface, contentColor = colors.ink, content = content)
        }
    }
}

// Bridge so Material components inherit Kente colors rather than Material's
// default scheme. Only roles that actually define equivalents are mapped.
private fun materialScheme(c: KenteColors, dark: Boolean): ColorScheme =
    if (dark) {
        // Roles not passed here, such as secondary or error, keep Material's baseline dark values
        // and so don't follow Kente.
        darkColorScheme(
            primary = c.accent,
            onPrimary = c.onAccent,
            primaryContainer = c.accentSoft,
            onPrimaryContainer = c.accentInk,
            background = c.surface,
            onBackground = c.ink,
            surface = c.surface,
            onSurface = c.ink,
            surfaceVariant = c.surfaceSunken,
            onSurfaceVariant = c.inkMuted,
            outline = c.lineStrong,
            outlineVariant = c.line,
        )
    } else {
        // Same mapping as the dark branch; roles left out keep Material's baseline light values.
        lightColorScheme(
            primary = c.accent,
            onPrimary = c.onAccent,
            primaryContainer = c.accentSoft,
            onPrimaryContainer = c.accentInk,
            background = c.surface,
            onBackground = c.ink,
            surface = c.surface,
            onSurface = c.ink,
            surfaceVariant = c.surfaceSunken,
            onSurfaceVariant = c.inkMuted,
            outline = c.lineStrong,
            outlineVariant = c.line,
        )
    }
