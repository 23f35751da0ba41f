package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

@Composable
internal fun AccountNavItem(
    label: String,
    selected: Boolean,
    activeColor: Color,
    inactiveColor: Color,
    onClick: () -> Unit,
    icon: @Composable (Color) -> Unit,
) {
    val tone = if (selected) activeColor else inactiveColor
    Column(
        modifier = Modifier
            .width(78.dp)
            .height(92.dp)
            .clip(RoundedCornerShape(20.dp))
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The indicator is always laid out and only turns transparent, so selected and unselected
        // items keep the same height.
        Box(
            modifier = Modifier
                .width(52.dp)
                .height(4.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(if (selected) activeColor else Color.Transparent),
        )
        Spacer(Modifier.height(18.dp))
        icon(tone)
        Spacer(Modifier.height(8.dp))
        Text(
            text = label,
            color = tone,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            letterSpacing = 0.sp,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
        )
    }
}

internal fun Modifier.accountTabSwipeNavigation(
    onHome: () -> Unit,
    onOperations: () -> Unit,
    onAccount: () -> Unit,
): Modifier = pointerInput(Unit) {
    // Reset on end and on cancel, so one gesture's distance never carries into the next.
    var totalDrag = 0f
    // The drag must add up to 72 dp, in either direction, before it counts as a swipe.
    val threshold = 72.dp.toPx()
    detectHorizontalDragGestures(
        onDragEnd = {
            if (abs(totalDrag) >= threshold) {
                val destinations = listOf(onHome, onOperations, onAccount)
                // The account tab is the last destination, so swipes move relative to it.
                val currentIndex = destinations.lastIndex
                // A negative total means a leftward drag. From the last index, left is clamped and
                // does nothing, while right moves to operations.
                val nextIndex = if (totalDrag < 0f) {
                    (currentIndex + 1).coerceAtMost(destinations.lastIndex)
                } else {
                    (currentIndex - 1).coerceAtLeast(0)
                }
                // Runs only when the index changed, so a clamped swipe fires no navigation.
                if (nextIndex != currentIndex) destinations[nextIndex]()
            }
            totalDrag = 0f
        },
        onDragCancel = { totalDrag = 0f },
        onHorizontalDrag = { _, dragAmount ->
            totalDrag += dragAmount
        },
    )
}

@Composable
internal fun AccountDivider() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(MaterialTheme.colorScheme.outline.copy(alpha = .48f)))
}

/**
 * Keeps only digits, so spaces, dashes and a leading plus are ignored. Fewer than 9 digits gives a
 * fixed placeholder instead of a masked number.
 */
fun String?.maskAccountPhone(): String {
    val digits = orEmpty().filter(Char::isDigit)
    if (digits.length < 9) return "رقم غير متاح"
    // The leading 967 is dropped only when at least 12 digits remain, so a 9-digit local number
    // that happens to start with 967 is kept whole. Example: "+967 777-123-456" gives digits
    // 967777123456, core 777123456, result "+967 777 *** 456".
    val coreDigits = when {
        digits.startsWith("967") && digits.length >= 12 -> digits.drop(3)
        else -> digits
    }
    return "+967 ${coreDigits.take(3).ifBlank { "777" }} *** ${coreDigits.takeLast(3).ifBlank { "183" }}"
}

@Composable
internal fun AccountVelvinorMark(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // All coordinates are fractions of the canvas size, so the mark scales with any size
        // given.
        val s = size.width
        val h = size.height
        val stroke = s * .10f
        drawArc(color, 205f, 130f, false, topLeft = Offset(s * .13f, h * .04f), size = Size(s * .74f, h * .42f), style = Stroke(stroke, cap = StrokeCap.Round))
        drawArc(color, 210f, 120f, false, topLeft = Offset(s * .28f, h * .22f), size = Size(s * .44f, h * .28f), style = Stroke(stroke, cap = StrokeCap.Round))
        drawCircle(color, radius = s * .055f, center = Offset(s * .5f, h * .48f))
        val head = Path().apply {
            moveTo(s * .70f, h * .66f)
            cubicTo(s * .58f, h * .56f, s * .38f, h * .58f, s * .36f, h * .72f)
            cubicTo(s * .34f, h * .84f, s * .48f, h * .86f, s * .58f, h * .86f)
            cubicTo(s * .70f, h * .86f, s * .70f, h * .98f, s * .55f, h * .98f)
            lineTo(s * .34f, h * .98f)
        }
        drawPath(head, color, style = Stroke(s * .12f, cap = StrokeCap.Round))
    }
}
