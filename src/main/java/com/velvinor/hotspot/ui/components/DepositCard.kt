/*
 * Draws a payment method as a bank-card-shaped Compose tile. DepositMethodCard parses the method's
 * hex color and picks a readable ink color through inkOn and isLightGround. It paints a gradient
 * body with decorative circles and lays out three rows: identity, number with copy and chip, and
 * owner with label. cardProportion gives the card a bounded height, so the weighted spacers
 * between rows can share the spare space. Each logo bitmap's lightness is computed once and kept
 * in a synchronized weak cache; CardEmblem reads it to choose how opaque the tile behind the logo
 * is.
 */
package com.velvinor.hotspot.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.PaymentMethod
import java.util.WeakHashMap

/**
 * Eight strings in the "#RRGGBB" form that parseCardColor accepts; the first entry is the same
 * color parseCardColor falls back to.
 */
val DepositCardColors = listOf(
    "#0F4C81", "#12603A", "#8C1C13", "#1F2933",
    "#0E7490", "#4C1D95", "#123A6B", "#8A6100"
)

@Composable
fun DepositMethodCard(
    method: PaymentMethod,
    logoBitmap: Bitmap?,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    onCopy: ((String) -> Unit)? = null
) {
    // Every color on the card comes from base: the gradient stops, the border and, through inkOn,
    // all text, icons and chip lines, so one cardColor value themes the whole card.
    val base = parseCardColor(method.cardColor)
    val ink = inkOn(base)
    val subtle = ink.copy(alpha = 0.72f)
    // clip comes before background so the gradient is cut to the rounded shape. clickable is
    // attached only when onClick is given, so a display-only card gets no ripple or click
    // semantics. A selected card gets a thicker, more opaque border.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .cardProportion(1.85f)
            .clip(RoundedCornerShape(20.dp))
            .background(
                Brush.linearGradient(
                    listOf(base.shade(0.22f), base, base.shade(-0.30f))
                )
            )
            .border(
                width = if (selected) 2.dp else 1.dp,
                brush = Brush.linearGradient(
                    listOf(
                        Color.White.copy(alpha = if (selected) 0.55f else 0.25f),
                        base.shade(-0.35f).copy(alpha = if (selected) 0.9f else 0.5f)
                    )
                ),
                shape = RoundedCornerShape(20.dp)
            )
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
    ) {
        // subtle top-right gloss + bottom-left glow
        Canvas(Modifier.fillMaxSize()) {
            // Circle positions and radii are fractions of the canvas size, so the gloss scales
            // with the card. For a 194px-high card the first circle has a radius of about 165px,
            // centred near the top-right corner.
            drawCircle(
                color = ink.copy(alpha = 0.06f),
                radius = size.height * 0.85f,
                center = Offset(size.width * 0.86f, size.height * 0.15f)
            )
            drawCircle(
                color = ink.copy(alpha = 0.05f),
                radius = size.height * 0.6f,
                center = Offset(size.width * 0.1f, size.height * 1.05f)
            )
            // An outlined ring nearly concentric with the first gloss circle, drawn at a fixed
            // 1.2px stroke width that does not scale with density.
            drawCircle(
                color = ink.copy(alpha = 0.10f),
                radius = size.height * 0.55f,
                center = Offset(size.width * 0.88f, size.height * 0.12f),
                style = Stroke(width = 1.2f)
            )
        }
        Column(
            modifier = Modifier.fillMaxSize().padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Top row: emblem + identity + check
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                CardEmblem(method = method, bitmap = logoBitmap, color = ink)
                Spacer(Modifier.width(10.dp))
                // weight(1f) lets the name column take whatever width the emblem and the optional
                // check badge leave, so long names ellipsize instead of pushing the badge off the
                // card.
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    Text(
                        method.name,
                        color = ink,
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 16.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The bank line is hidden when it is null, blank or identical to the method
                    // name, so the same text never appears twice.
                    val bank = method.bankName
                        ?.takeIf { it.isNotBlank() && it != method.name }
                    if (bank != null) {
                        Text(
                            bank,
                            color = subtle,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                if (selected) {
                    Spacer(Modifier.width(8.dp))
                    Box(
                        modifier = Modifier.size(23.dp).clip(CircleShape)
                            .background(ink),
                        contentAlignment = Alignment.Center
                    ) {
                        // The check icon is tinted with base on an ink-coloured circle, inverting
                        // the card's colours so the selection mark stands out on either a light or
                        // a dark card.
                        Icon(
                            Icons.Rounded.Check, contentDescription = "مختارة",
                            tint = base, modifier = Modifier.size(14.dp)
                        )
                    }
                }
            }
            // This spacer and the one after the number row each take half of the leftover height,
            // with at least 10dp. That works only because cardProportion gives the column a fixed
            // height.
            Spacer(Modifier.weight(1f).heightIn(min = 10.dp))
            // Mid row: the number + a small EMV chip.
            val number = if (method.isWhatsapp) method.whatsappNumber else method.accountNumber
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A number has a direction of its own — keep its digits in order
                // instead of reversing them inside an RTL card.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only this Text is forced to left-to-right, so a number such as "+966 55..."
                    // keeps its digit order while the rest of the card follows the app's
                    // direction.
                    CompositionLocalProvider(
                        LocalLayoutDirection provides LayoutDirection.Ltr
                    ) {
                        Text(
                            number ?: "",
                            color = ink,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                // The copy chip appears only when there is a non-blank number and a handler.
                // Inside the lambda, number is smart-cast to non-null, so onCopy always receives
                // the displayed string.
                if (!number.isNullOrBlank() && onCopy != null) {
                    Spacer(Modifier.width(10.dp))
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(ink.copy(alpha = 0.20f))
                            .clickable { onCopy(number) }
                            .padding(horizontal = 9.dp, vertical = 5.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                Icons.Rounded.ContentCopy, contentDescription = "نسخ",
                                tint = ink, modifier = Modifier.size(14.dp)
                            )
                            Spacer(Modifier.width(4.dp))
                            Text("نسخ", color = ink, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                // The EMV chip is drawn on every card, even when the number is null and the text
                // above is empty.
                Spacer(Modifier.width(8.dp))
                EmvChip(ink)
            }
            Spacer(Modifier.weight(1f).heightIn(min = 10.dp))
            // Bottom row: owner + label/state
            // The owner name may wrap onto a second line.
            Row(verticalAlignment = Alignment.Bottom, modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    Text("باسم", color = subtle, fontSize = 11.sp)
                    // A null or blank owner shows a dash. Up to two 17sp lines are allowed before
                    // ellipsizing, since the bottom row aligns to Bottom and can grow upward.
                    Text(
                        method.ownerName?.takeIf { it.isNotBlank() } ?: "—",
                        color = ink,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        lineHeight = 17.sp,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Spacer(Modifier.width(10.dp))
                Column(horizontalAlignment = Alignment.End) {
                    // For WhatsApp methods a fixed label replaces accountLabel, matching the
                    // switch to whatsappNumber above.
                    Text(
                        if (method.isWhatsapp) "واتساب" else method.accountLabel,
                        color = subtle,
                        fontSize = 11.sp
                    )
                    // Only a paused method gets a state label.
                    if (!method.isActive) {
                        Text(
                            "موقوفة",
                            color = ink,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun CardEmblem(method: PaymentMethod, bitmap: Bitmap?, color: Color) {
    // The tile is nearly opaque (0.85) only for a light logo on a card whose ink is not white,
    // meaning dark ink on a light card. That dark tile keeps a pale logo visible. In every other
    // case it is a faint 0.14 wash.
    Box(
        modifier = Modifier
            .size(58.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(
                color.copy(alpha = if (bitmap != null && bitmap.isLightLogo() && color != Color.White) 0.85f else 0.14f)
            ),
        contentAlignment = Alignment.Center
    ) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize().padding(7.dp)
            )
        } else {
            // With no bitmap, the tile shows the first character of the trimmed bank name, or of
            // the method name when the bank name is null or blank. An empty name leaves the tile
            // blank.
            val label = method.bankName?.takeIf { it.isNotBlank() } ?: method.name
            Text(
                label.trim().take(1),
                color = color,
                fontWeight = FontWeight.ExtraBold,
                fontSize = 24.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
private fun EmvChip(color: Color) {
    // The chip keeps a fixed 34×25dp gold gradient regardless of card color. Only its grid lines
    // take the ink color.
    Canvas(modifier = Modifier.size(34.dp, 25.dp)) {
        // CornerRadius(6f, 6f) is in pixels, not dp, so the chip's corners look sharper on
        // high-density screens.
        drawRoundRect(
            brush = Brush.linearGradient(
                listOf(Color(0xFFD9B25A), Color(0xFFB88F32))
            ),
            cornerRadius = CornerRadius(6f, 6f)
        )
        val line = color.copy(alpha = 0.35f)
        // Two horizontal and two vertical lines at one-third and two-thirds of each side split the
        // chip into a 3×3 grid.
        drawLine(line, Offset(0f, size.height / 3f), Offset(size.width, size.height / 3f), 1.5f)
        drawLine(line, Offset(0f, size.height * 2 / 3f), Offset(size.width, size.height * 2 / 3f), 1.5f)
        drawLine(line, Offset(size.width / 3f, 0f), Offset(size.width / 3f, size.height), 1.5f)
        drawLine(line, Offset(size.width * 2 / 3f, 0f), Offset(size.width * 2 / 3f, size.height), 1.5f)
    }
}

/**
 * On a light ground the ink is the same hue darkened to 20% of each channel (shade(-0.80f), k =
 * 0.2); otherwise it is plain white.
 */
fun inkOn(background: Color): Color =
    if (isLightGround(background)) background.shade(-0.80f) else Color.White

// Luminance test shared by the card surface and the ink drawn on it.
fun isLightGround(background: Color): Boolean =
    background.red * 0.299 + background.green * 0.587 + background.blue * 0.114 > 0.62

/**
 * For example, " #12603A" trims to "12603A", parses to 0x12603A and gets alpha 0xFF via the or,
 * giving an opaque color. "abc", a null value or "GGGGGG" all return the fallback.
 */
fun parseCardColor(hex: String?): Color {
    val clean = hex?.trim()?.removePrefix("#").orEmpty()
    // Only six-digit RGB is accepted; an eight-digit string with alpha also falls back instead of
    // being parsed.
    if (clean.length != 6) return Color(0xFF0F4C81)
    val value = clean.toLongOrNull(16) ?: return Color(0xFF0F4C81)
    return Color(value or 0xFF000000)
}

/**
 * For red 0.2, shade(0.22f) gives 0.2 + 0.8 × 0.22 = 0.376 and shade(-0.30f) gives 0.2 × 0.7 =
 * 0.14. Alpha is kept. Amounts beyond ±1 push channels outside 0..1.
 */
fun Color.shade(amount: Float): Color {
    // positive = towards white, negative = towards black
    return if (amount >= 0f) {
        Color(
            (red + (1f - red) * amount),
            (green + (1f - green) * amount),
            (blue + (1f - blue) * amount),
            alpha
        )
    } else {
        val k = 1f + amount
        Color(red * k, green * k, blue * k, alpha)
    }
}

// Takes the full available width and a minimum height of width / ratio,
// capped at the maximum height.
private fun Modifier.cardProportion(ratio: Float): Modifier = this then Modifier.layout { measurable, constraints ->
    val width = constraints.maxWidth
    // Height is width / ratio, capped at the parent's maximum height. At 360px wide and ratio 1.85
    // that is 194px (194.59 truncated).
    val minHeight = minOf(
        (width / ratio).toInt(),
        constraints.maxHeight
    )
    // Children get a bounded height, so fillMaxSize and weights apply.
    val height = maxOf(minHeight, measurable.minIntrinsicHeight(width))
    // Width and height are both fixed, so the Box and its fillMaxSize children all see the same
    // exact size. Taller content raises the height instead of being clipped at 194px.
    val placeable = measurable.measure(
        constraints.copy(
            minWidth = width,
            minHeight = height, maxHeight = height
        )
    )

    layout(placeable.width, placeable.height) {
        placeable.place(0, 0)
    }
}
/**
 * The result is computed once per bitmap, and getOrPut stores it, including the false returned
 * when scaling throws. The synchronized block makes calls from several threads see one cache. Each
 * check scales the logo to 32×32 (1024 samples).
 */
fun Bitmap.isLightLogo(): Boolean = synchronized(lightLogoCache) {
    lightLogoCache.getOrPut(this) {
        try {
            val small = Bitmap.createScaledBitmap(this, 32, 32, true)
            var total = 0.0
            var count = 0
            for (y in 0 until small.height) for (x in 0 until small.width) {
                val px = small.getPixel(x, y)
                // Pixels with alpha below 60 are skipped, so transparent padding around a logo
                // does not count toward or against lightness. A fully transparent logo gives count
                // 0 and is treated as not light.
                if ((px ushr 24 and 0xFF) < 60) continue
                // Each pixel adds its weighted luma (0.299 R, 0.587 G, 0.114 B) scaled to 0..1. A
                // white pixel adds 1.0, and a logo counts as light when the average exceeds 0.85.
                total += ((px shr 16 and 0xFF) * 0.299 + (px shr 8 and 0xFF) * 0.587 + (px and 0xFF) * 0.114) / 255.0
                count++
            }
            count > 0 && total / count > 0.85
        } catch (_: Throwable) {
            false
        }
    }
}

/**
 * Keys are held weakly, so an entry disappears once its bitmap is no longer referenced elsewhere
 * and the cache does not keep logos alive.
 */
private val lightLogoCache = WeakHashMap<Bitmap, Boolean>()
