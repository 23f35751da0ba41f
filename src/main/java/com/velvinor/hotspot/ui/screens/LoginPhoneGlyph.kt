/*
 * Exposes PhoneGlyph as a composable lambda drawn in the brand color supplied at construction.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private class LoginPhoneGlyph(
    private val brand: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        PhoneGlyph(brand)
    }
}
