/*
 * Draws RefreshGlyph in the given brand color at a fixed 35dp square.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun CardsHeaderRefreshGlyph(
    brand: Color,
) {
    // This is one dp larger than the menu glyph's 34dp.
    RefreshGlyph(
        brand = brand,
        modifier = Modifier.size(35.dp),
    )
}
