/*
 * Shows a single muted, full-width message in a lazy list item saying that no details have been
 * recorded for this card yet.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Empty state when the card has no recorded details yet. */
internal class CardUsageEmptyItem(
    private val muted: Color,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        // The 20dp vertical padding spaces the message from nearby items. TextAlign.Start follows
        // the layout direction, so in a right-to-left layout the text sits on the right.
        Text(
            "لا توجد تفاصيل مسجّلة لهذا الكرت بعد.",
            Modifier.fillMaxWidth().padding(vertical = 20.dp),
            muted,
            fontSize = 13.sp,
            textAlign = TextAlign.Start
        );
    }
}
