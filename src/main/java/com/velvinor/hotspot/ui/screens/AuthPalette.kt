/*
 * Groups one set of brand, text, surface and outline colours with a flag marking it dark.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * Private at top level, so only this file can see it.
 */
private data class AuthPalette(
    val brand: Color,
    val blue: Color,
    val teal: Color,
    val deepBrand: Color,
    val ink: Color,
    val muted: Color,
    val background: Color,
    val surface: Color,
    val softSurface: Color,
    val outline: Color,
    val dark: Boolean,
)
