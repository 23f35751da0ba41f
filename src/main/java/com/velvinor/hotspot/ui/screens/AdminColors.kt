/*
 * Bundles admin-screen colours, a dark flag and a glow strength in one value; as a data class,
 * copy yields variants.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.ui.graphics.Color

data class AdminColors(
    val dark: Boolean,
    val page: Color,
    val heroTop: Color,
    val heroBase: Color,
    val onHero: Color,
    val nav: Color,
    val navIcon: Color,
    val emphasisBg: Color,
    val emphasisSub: Color,
    val emphasisValue: Color,
    val badgeBg: Color,
    val badgeText: Color,
    val glow: Float
)
