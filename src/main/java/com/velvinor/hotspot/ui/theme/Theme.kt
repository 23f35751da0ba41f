/*
 * Builds the app's Material 3 theme by choosing a light or dark color scheme from the darkTheme
 * flag, which defaults to the system setting, and applying appTypography. It reads the system
 * reduced-motion setting once and passes that single value both to LocalReducedMotion and to the
 * PressScaleIndication that becomes the default press feedback for everything inside content.
 */
package com.velvinor.hotspot.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.foundation.LocalIndication
import androidx.compose.ui.graphics.Color

/**
 * The app theme. Follows the system light/dark setting; reduced motion is read
 * from the system and provided to the content together with the press indication.
 */
@Composable
fun HotspotTheme(
    primaryColorHex: String,
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Both locals below take this one value, so the press animation and any reduced-motion checks
    // never disagree.
    val reducedMotion = systemReducedMotion()

    MaterialTheme(
        colorScheme = if (darkTheme) appDarkColorScheme() else appLightColorScheme(),
        typography = appTypography()
    ) {
        // This sits inside MaterialTheme so these values win over any LocalIndication that
        // MaterialTheme itself provides.
        CompositionLocalProvider(
            LocalReducedMotion provides reducedMotion,
            LocalIndication provides PressScaleIndication(reducedMotion)
        ) {
            content()
        }
    }
}

/**
 * Color roles that are not listed keep the lightColorScheme defaults.
 */
private fun appLightColorScheme(): ColorScheme = lightColorScheme(
    primary = Color(0xFF6A4DF5),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFEDE8FF),
    onPrimaryContainer = Color(0xFF2A1A7A),
    secondary = Ishaar.Azure,
    onSecondary = Color.White,
    tertiary = Ishaar.Mint,
    background = Ishaar.Day,
    onBackground = Color(0xFF12152A),
    surface = Ishaar.DaySurface,
    onSurface = Color(0xFF12152A),
    surfaceVariant = Ishaar.DayRaised,
    onSurfaceVariant = Color(0xFF5E647D),
    error = Color(0xFFE5395F),
    onError = Color.White,
    outline = Color(0xFFD3D7E6),
    outlineVariant = Color(0xFFE4E7F1)
)

/**
 * The outlines use white at low alpha, 0x1A being about 10% and 0x12 about 7%, so they lighten
 * whatever surface lies beneath them.
 */
private fun appDarkColorScheme(): ColorScheme = darkColorScheme(
    primary = Ishaar.Violet,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF2A2163),
    onPrimaryContainer = Color(0xFFE4DDFF),
    secondary = Ishaar.Azure,
    onSecondary = Color.White,
    tertiary = Ishaar.Mint,
    background = Ishaar.Night,
    onBackground = Color(0xFFF2F3FA),
    surface = Ishaar.NightSurface,
    onSurface = Color(0xFFF2F3FA),
    surfaceVariant = Ishaar.NightRaised,
    onSurfaceVariant = Color(0xFFA3A9C2),
    error = Ishaar.Coral,
    onError = Color.White,
    outline = Color(0x1AFFFFFF),
    outlineVariant = Color(0x12FFFFFF)
)
