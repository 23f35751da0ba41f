package com.velvinor.hotspot.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import kotlin.collections.listOf

/**
 * The hotspot's brand palette: violet and azure accents, warm amber and coral
 * notes, dark and light surface steps, and the hero gradients.
 */
object Ishaar {
    // Brand hues.
    val Violet = Color(0xFF7C5CFF)          // primary accent
    val VioletDeep = Color(0xFF5B3FE0)
    val Azure = Color(0xFF4F8CFF)           // cool end of the hero gradient
    val Mint = Color(0xFF2FD8A4)
    val Amber = Color(0xFFFFB547)
    val Coral = Color(0xFFFF5C7A)

    // ── Dark surfaces ──
    val Night = Color(0xFF0A0D18)            // background
    /**
     * Dark steps get lighter from Night to NightSurface to NightRaised, so each layer stands out
     * from the one beneath.
     */
    val NightSurface = Color(0xFF141927)     // cards
    val NightRaised = Color(0xFF1B2134)      // raised / hovered

    // ── Light surfaces ──
    val Day = Color(0xFFF3F4FA)             // background
    val DaySurface = Color(0xFFFFFFFF)       // cards
    val DayRaised = Color(0xFFF7F7FC)       // raised / hovered

    /** Violet → azure hero gradient. */
    val HeroBrush: Brush = Brush.linearGradient(
        listOf(
            Color(0xFF6A4DF5),
            Color(0xFF8E5CFF),               // mid transition
            Azure,                           // cool end
        ),
    )

    /** Same gradient, deeper. */
    val HeroBrushDark: Brush = Brush.linearGradient(
        listOf(
            Color(0xFF2A1F6B),
            Color(0xFF4B2FB8),
            Color(0xFF2B4FA8),
        ),
    )
}
