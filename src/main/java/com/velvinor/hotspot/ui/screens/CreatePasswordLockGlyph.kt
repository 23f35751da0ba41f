/*
 * Lets LockGlyph be passed as a composable lambda, always drawn in the brand color it was built
 * with.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class CreatePasswordLockGlyph(
    private val brand: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        LockGlyph(brand)
    }
}
