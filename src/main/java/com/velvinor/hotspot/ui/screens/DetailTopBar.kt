package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The header of an inner screen: a back button at the start edge and the screen's title beside
 * it. It draws no background of its own, so it sits on whatever surface the screen has, and the
 * screen adds its own spacing below it.
 *
 * A long title is cut to one line with an ellipsis rather than pushing the button away.
 */
@Composable
fun DetailTopBar(title: String, onBack: () -> Unit) {
    val text = MaterialTheme.colorScheme.onBackground
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Surface(
            onClick = onBack,
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.55f)),
        ) {
            Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                // AutoMirrored, so the arrow points to the start edge in the right-to-left layout.
                Icon(
                    Icons.AutoMirrored.Rounded.ArrowBack,
                    contentDescription = "رجوع",
                    tint = text,
                )
            }
        }
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = text,
            fontSize = 22.sp,
            fontWeight = FontWeight.ExtraBold,
            lineHeight = 30.sp,
            textAlign = TextAlign.Start,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
