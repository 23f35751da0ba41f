/*
 * Draws a nullable number string in a row as bold 18sp FitText, using the caller's color and wider
 * letter spacing; the RowScope is taken at construction because invoke itself has no row receiver.
 */
package com.velvinor.hotspot.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class DepositCardNumberText(private val number: String?,
        private val rowScope: RowScope,
        private val ink: Color
) {
    @Composable
    operator fun invoke() {

        // A null number is shown as empty text instead of failing.
        val target = number ?: ""
        // Only the letter spacing is changed on the ambient style, so the other inherited text
        // attributes are kept.
        val baseStyle = LocalTextStyle.current
        FitText(
            text = target,
            fontSize = 18.sp,
            modifier = with(rowScope) {
                // With fill = false the text may take up to its weighted share of the row but is
                // not stretched to fill it.
                Modifier.weight(1f, fill = false)
            },
            color = ink,
            fontWeight = FontWeight.Bold,
            style = baseStyle.copy(letterSpacing = 1.5.sp)
        )
    }
}
