/*
 * Draws MenuGlyph in the given brand color at a fixed 34dp square.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun CardsHeaderMenuGlyph(
    brand: Color,
) {
    // The size is fixed here, so callers cannot change the footprint.
    MenuGlyph(
        brand = brand,
        modifier = Modifier.size(34.dp),
    )
}
