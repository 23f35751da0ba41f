/*
 * Shows a centered, full-width placeholder saying, in Arabic, that no deposit methods are
 * currently available for this network. The text color comes from the caller at construction.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

class EmptyMethodsText(private val muted: Color) {
    @Composable
    operator fun invoke() {
        Text(
            text = "لا توجد طرق إيداع متاحة حالياً لهذه الشبكة.",
            color = muted,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(22.dp)
        )
    }
}
