/*
 * Lets LockGlyph be passed as a composable lambda, drawn in the brand color given at construction.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class CreatePasswordConfirmLockGlyph(
    private val brand: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        LockGlyph(brand)
    }
}
