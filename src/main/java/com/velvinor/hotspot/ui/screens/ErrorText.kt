/*
 * Shows a caller-supplied error message as full-width 14sp text in the current Material theme's
 * error color.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ErrorText(private val error: String) {
    @Composable
    operator fun invoke() {
        Text(
            text = error,
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            textAlign = TextAlign.Start,
            fontSize = 14.sp
        )
    }
}
