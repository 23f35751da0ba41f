/*
 * Draws a full-width, clickable gradient capsule that shows the current network link state and
 * runs the caller's onClick when tapped. NetworkPortalButton maps one PortalLinkState value to an
 * icon, a dot colour, a title and a subtitle, then lays them out as icon tile, two text lines and
 * a trailing arrow. The private StatusDot draws the small status badge over the icon tile and
 * pulses it for selected states.
 */
package com.velvinor.hotspot.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material.icons.rounded.WifiFind
import androidx.compose.material.icons.rounded.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * زر "تسجيل دخول الشبكة" — يبثّ حالة الاتصال في الزاوية + يفتح صفحة تسجيل
 * الدخول عند الضغط.
 */
@Composable
fun NetworkPortalButton(
    color: Color,                       // غير مستخدم؛ المحتوى بأبيض فوق كبسولة متدرّجة.
    ssid: String?,
    linkState: PortalLinkState,
    onClick: () -> Unit,
) {
    val ink = Color(0xFFFFFFFF)
    // Each state picks both the glyph and the badge colour at once; Checking and UnknownWifi share
    // the same pair, so only the subtitle tells them apart.
    val (icon, dot) = when (linkState) {
        PortalLinkState.SignedIn -> Icons.Rounded.Wifi to Color(0xFF1FA35C)        // ✓ وايفاي + تم تسجيل الدخول
        PortalLinkState.Connected -> Icons.Rounded.Wifi to Color(0xFFF2B01E)       // ⚠ وايفاي + يحتاج صفحة الشبكة
        PortalLinkState.Checking -> Icons.Rounded.WifiFind to Color(0xFF8A8A8A)
        PortalLinkState.UnknownWifi -> Icons.Rounded.WifiFind to Color(0xFF8A8A8A)
        PortalLinkState.NoWifi -> Icons.Rounded.WifiOff to Color(0xFFD64545)
    }
    // True for both SignedIn and Connected, so a Connected link also shows the network name as its
    // title.
    val signedIn = linkState == PortalLinkState.SignedIn || linkState == PortalLinkState.Connected
    // Example: Connected with ssid "Cafe" gives the title "Cafe"; Connected with a null or blank
    // ssid gives the fixed hotspot label; Checking, UnknownWifi or NoWifi give the
    // open-network-page label whatever the ssid.
    val title = when {
        signedIn && !ssid.isNullOrBlank() -> ssid
        signedIn -> "شبكة هوتسبوت"
        else -> "افتح صفحة الشبكة"
    }
    val subtitle = when (linkState) {
        PortalLinkState.SignedIn -> "متصل ومسجّل دخول · اضغط لفتح صفحة الشبكة"
        PortalLinkState.Connected -> "متصل بالشبكة · اضغط لتسجيل الدخول"
        PortalLinkState.Checking -> "جاري التعرف على الشبكة…"
        PortalLinkState.UnknownWifi -> "واي فاي غير معروف · اضغط للمحاولة"
        PortalLinkState.NoWifi -> "غير متصل بواي فاي الشبكة"
    }
    // clip comes before background and clickable, so the gradient and the touch area both follow
    // the 22dp rounded corners. The Surface colour is transparent so its own fill does not cover
    // the gradient.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(72.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(
                Brush.linearGradient(
                    listOf(
                        Color(0xFF6A4DF5),
                        Color(0xFF8E5CFF),
                        Color(0xFF4F8CFF),
                    )
                )
            )
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(22.dp),
        color = Color.Transparent,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Box stacks its children, so the status dot is drawn on top of the 44dp icon tile at
            // its bottom-end corner.
            Box(contentAlignment = Alignment.Center) {
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(15.dp))
                        .background(ink.copy(alpha = 0.18f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(icon, null, modifier = Modifier.size(22.dp), tint = ink)
                }
                // The badge pulses only for Checking and SignedIn. It stays steady for Connected,
                // UnknownWifi and NoWifi.
                StatusDot(
                    color = dot,
                    active = linkState == PortalLinkState.Checking ||
                        linkState == PortalLinkState.SignedIn,
                    modifier = Modifier.align(androidx.compose.ui.Alignment.BottomEnd)
                )
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all the width the tile, spacer and arrow leave. The
            // single-line ellipsized texts therefore never push the arrow off the row or grow past
            // the 72dp height.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Center,
            ) {
                Text(
                    title, color = ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold,
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
                Text(
                    subtitle, color = ink.copy(alpha = 0.72f),
                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
            }
            Icon(
                Icons.AutoMirrored.Rounded.KeyboardArrowRight, null,
                modifier = Modifier.size(24.dp), tint = ink,
            )
        }
    }
}

@Composable
private fun StatusDot(color: Color, active: Boolean, modifier: Modifier = Modifier) {
    // النبض يعمل فقط في الحالة النشطة
    val alpha = if (active) {
        // The transition is created only inside this branch. When active turns false it leaves
        // composition, and when active turns true again the pulse starts over from full opacity.
        val pulse = rememberInfiniteTransition(label = "dot")
        // Alpha goes from 1 to 0.35 over 900 ms and reverses, so one full fade-out-and-back cycle
        // takes 1800 ms.
        val animated by pulse.animateFloat(
            initialValue = 1f, targetValue = 0.35f,
            animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
            label = "dotAlpha"
        )
        animated
    } else {
        1f
    }
    // A 13dp circle minus 2dp padding on each side leaves exactly 9dp, the size of the inner dot.
    // This gives a uniform dark ring around the dot.
    Box(
        modifier = modifier
            .size(13.dp)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.25f))
            .padding(2.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // alpha is applied only to the inner dot, so the pulse fades the coloured fill while the
        // surrounding ring keeps its constant 0.25 opacity.
        Box(
            modifier = Modifier
                .size(9.dp).clip(CircleShape)
                .alpha(alpha)
                .background(color)
        )
    }
}
