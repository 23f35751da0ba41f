package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Setting row: a leading chevron when enabled or a pill badge otherwise, then the label and an icon.
@Composable
internal fun AccountSettingRow(
    title: String,
    icon: @Composable () -> Unit,
    brand: Color,
    textColor: Color,
    enabled: Boolean = true,
    subtitle: String? = null,
    onClick: () -> Unit
) {
    // A disabled row dims its label to 52% alpha and drops clickable, so taps do nothing.
    val labelColor = if (enabled) textColor else textColor.copy(alpha = 0.52f)
    // Forcing Ltr keeps the chevron or badge on the left and the icon on the right whatever the
    // device locale is.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(86.dp)
                .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A disabled row with a null trailingLabel shows nothing before the spacer.
            if (enabled) {
                AccountBackChevron(
                    color = brand,
                    modifier = Modifier.size(28.dp)
                )
            } else if (subtitle != null) {
                // A 999.dp radius exceeds half of any realistic height, so the badge is always a
                // full pill.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(brand.copy(alpha = 0.14f))
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = subtitle,
                        color = brand,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 18.sp
                    )
                }
            }
            Spacer(modifier = Modifier.weight(1f))
            // The label gets Rtl back so its text lays out and ellipsizes right-to-left inside the
            // forced-Ltr row.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                AccountSettingRowLabel(label = title, color = labelColor)
            }
            Spacer(Modifier.width(18.dp))
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(56.dp))
                    .background(brand.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center
            ) {
                icon()
            }
        }
    }
}

@Composable
private fun AccountSettingRowLabel(label: String, color: Color) {
    // Alignment.End follows the caller's layout direction; the row supplies Rtl here.
    Column(
        modifier = Modifier,
        horizontalAlignment = Alignment.End
    ) {
        // One line with an ellipsis keeps long labels within the fixed 86.dp row height.
        Text(
            text = label,
            color = color,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
