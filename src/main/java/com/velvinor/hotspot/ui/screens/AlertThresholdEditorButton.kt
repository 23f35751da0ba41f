/*
 * Fills a save button inside a Row with either a progress spinner or a fixed bold label, chosen by
 * a single flag.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.AlertThresholdEditorButton(
    enabled: Boolean
) {
    // Here enabled acts as a busy flag: false means work is running, so the label is replaced by a
    // 22dp white ring with a 2dp stroke.
    if (!enabled) {
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            strokeWidth = 2.dp,
            color = Color.White
        )
    } else {
        Text(
            text = "\u062d\u0641\u0638 \u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u062a\u0646\u0628\u064a\u0647",
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.sp
        )
    }
}
