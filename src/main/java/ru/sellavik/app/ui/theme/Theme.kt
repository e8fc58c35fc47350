/*
 * Defines the app's colour constants and two Material 3 colour schemes, light and dark, and wraps
 * content in MaterialTheme with the scheme picked by a single flag. Both schemes share the same
 * primary and secondary colours and differ in containers, backgrounds, surfaces and text colours.
 */
package ru.sellavik.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Public so screens can use these colours directly, as the send button does with BrandBlue.
 */
val BrandBlue = Color(0xFF1D9BF0)
val BrandBlueDark = Color(0xFF1A8CD8)
val LikeRed = Color(0xFFF91880)
val RepostGreen = Color(0xFF00BA7C)
val OnlineGreen = Color(0xFF00C853)

/** Accent colours grouped for screens that name them through this object. */
object SellaVikColors {
    /** The settings screen's back arrow. */
    val orangePale = Color(0xFFE8893A)
}

/**
 * Roles not listed here keep the Material 3 light defaults.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = BrandBlue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE8F5FD),
    onPrimaryContainer = Color(0xFF0F1419),
    secondary = BrandBlueDark,
    background = Color(0xFFFFFFFF),
    onBackground = Color(0xFF0F1419),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF0F1419),
    surfaceVariant = Color(0xFFEFF3F4),
    onSurfaceVariant = Color(0xFF536471),
    outlineVariant = Color(0xFFEFF3F4),
)

/**
 * Roles not listed here keep the Material 3 dark defaults.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = BrandBlue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF1E3A4C),
    onPrimaryContainer = Color(0xFFE7E9EA),
    secondary = BrandBlueDark,
    background = Color(0xFF15202B),
    onBackground = Color(0xFFE7E9EA),
    surface = Color(0xFF15202B),
    onSurface = Color(0xFFE7E9EA),
    surfaceVariant = Color(0xFF1E2732),
    onSurfaceVariant = Color(0xFF8B98A5),
    outlineVariant = Color(0xFF38444D),
)

@Composable
fun SellaVikTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content,
    )
}
