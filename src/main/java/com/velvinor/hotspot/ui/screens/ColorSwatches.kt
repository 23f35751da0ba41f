package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.ui.components.DepositCardColors
import com.velvinor.hotspot.ui.components.parseCardColor

/** The deposit cards' colours as round swatches; the one equal to [selected] is ringed. */
@Composable
internal fun ColorSwatches(selected: String, onPick: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        DepositCardColors.forEach { hex ->
            val ring = if (hex.equals(selected, ignoreCase = true)) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)
            Box(
                Modifier.size(34.dp).clip(CircleShape).background(parseCardColor(hex))
                    .border(if (hex.equals(selected, ignoreCase = true)) 3.dp else 1.dp, ring, CircleShape)
                    .semantics { contentDescription = hex }
                    .clickable { onPick(hex) },
            )
        }
    }
}
