package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.outlined.RuleFolder
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.MarkEmailRead
import androidx.compose.material.icons.outlined.SettingsEthernet
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material.icons.outlined.WifiTethering
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun AccountHeaderLogo(color: Color) {
    AccountVelvinorMark(color = color, modifier = Modifier.size(72.dp))
}

@Composable
private fun AccountAvatarGlyph(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // The stroke is a fixed 5.2dp and does not scale with the canvas, so at small sizes the
        // strokes grow thick relative to the glyph.
        val stroke = 5.2.dp.toPx()
        // At 62dp the bar is about 36dp wide, inset about 13dp on each side, and sits about 17dp
        // from the top.
        val lineWidth = size.width * 0.58f
        val left = (size.width - lineWidth) / 2f
        val top = size.height * 0.28f
        // This is the upper half of an oval 0.58w wide and 0.34w tall, starting 0.14w above the
        // bar. The arc ends at the oval's middle, 0.03w below the bar, so it meets the bar's
        // stroke.
        drawArc(
            color = color,
            startAngle = 180f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset(left, top - size.width * 0.14f),
            size = Size(lineWidth, size.width * 0.34f),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
        drawLine(
            color = color,
            start = Offset(left, top),
            end = Offset(left + lineWidth, top),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        // This is the lower half of an oval hanging from the bar, 0.52h tall. Its ends lie at the
        // oval's middle, 0.26h below the bar, so it does not close against the bar.
        drawArc(
            color = color,
            startAngle = 0f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset(left, top),
            size = Size(lineWidth, size.height * 0.52f),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
    }
}

@Composable
internal fun AccountIdentity(phone: String, color: Color, textColor: Color, muted: Color) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A corner radius equal to the box size is clamped to half the side, so the clip gives a
        // full circle. The background comes after the clip so the tint stays inside the circle.
        Box(
            modifier = Modifier
                .size(112.dp)
                .clip(RoundedCornerShape(112.dp))
                .background(color.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            AccountAvatarGlyph(color = color, modifier = Modifier.size(62.dp))
        }
        Spacer(Modifier.height(22.dp))
        Text(
            "حساب إشعار",
            color = textColor,
            fontSize = 28.sp,
            lineHeight = 36.sp,
            letterSpacing = 0.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        // The phone number is always laid out left-to-right.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Text(
                phone,
                color = muted,
                fontSize = 20.sp,
                lineHeight = 28.sp,
                letterSpacing = 0.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun AccountSection(item: String, index: Int, colors: SettingsColors, onClick: () -> Unit) {
    // Indexes 0 to 5 get their own icon. Any other value, including negative ones, falls back to
    // the folder icon.
    val icon = when (index) {
        0 -> Icons.Outlined.SettingsEthernet
        1 -> Icons.Outlined.WifiTethering
        2 -> Icons.Outlined.Wifi
        3 -> Icons.Outlined.MarkEmailRead
        4 -> Icons.Outlined.Lock
        5 -> Icons.AutoMirrored.Outlined.HelpOutline
        else -> Icons.Outlined.RuleFolder
    }
    AccountSurface(onClick = onClick, colors = colors) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 76.dp)
                .padding(horizontal = 22.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // The icons are decorative and are left out of accessibility, so only the label is
            // announced.
            Icon(icon, contentDescription = null, tint = colors.accent, modifier = Modifier.size(30.dp))
            // The weight lets the label wrap and pushes the arrow to the end edge. The row's
            // minimum height can then grow with the text.
            Text(
                text = item,
                color = colors.text,
                fontSize = 19.sp,
                lineHeight = 28.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Start,
                modifier = Modifier.weight(1f),
            )
            // This icon is auto-mirrored, so it flips to face the other way under a right-to-left
            // layout.
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = null,
                tint = colors.muted,
                modifier = Modifier.size(26.dp),
            )
        }
    }
}
