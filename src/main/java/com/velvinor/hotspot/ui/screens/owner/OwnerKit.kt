/*
 * Supplies the shared look of the owner screens: a fixed palette, helpers that turn raw numeric
 * strings into US-locale display text, and stateless composables that draw cards, headers, badges
 * and charts from values the caller passes in. Data flows one way: callers compute the numbers
 * (percentChange, for example, feeds OTrend or the delta of OKpi), and each composable only scales
 * and paints them, keeping no state beyond its own animation. Every chart divides by its largest
 * value or its total, and each of those falls back to 1.0 or more, so empty or all-zero input
 * never divides by zero. Series, highlight and trend colours all come from the palette declared
 * first.
 */
package com.velvinor.hotspot.ui.screens.owner

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.ui.theme.Ishaar
import com.velvinor.hotspot.ui.theme.appear

/**
 * مكوّنات مشتركة للوحة المالك: بطاقة، عنوان قسم، شريحة، ميل، KPI،
 * رسم دائري، رسم أعمدة، شريط قياس، مقطّع اختيار — تُعبّأ ببيانات
 * مختلفة حسب التاب بنفس الشكل.
 */

// ── لوحة الألوان ──
val OGold = Color(0xFF7C5CFF)
/**
 * OGoldLight fills the selected option in OSegmented and, when highlightLast is set, the last bar
 * in OBars.
 */
val OGoldLight = Color(0xFFB9A6FF)
val OInk = Color(0xFF1B1452)
val OInk2 = Color(0xFF4A33C9)
val OGreen = Color(0xFF2FD8A4)
val OAmber = Color(0xFFFFB547)
/**
 * ORed marks falling trends and danger rows in NavLine; OGreen marks trends of zero or more.
 */
val ORed = Color(0xFFFF5C7A)
/** The colour of a step or a save that went through. */
val DoneGreen = Color(0xFF22A06B)

// ألوان سلسلة البيانات للرسم الدائري.
val OSeries = listOf(
    Color(0xFF7C5CFF),
    Color(0xFF3B82F6),
    Color(0xFF22A06B),
    Color(0xFF8B5CF6),
    Color(0xFFF08C2E),
    Color(0xFF14A3B8),
    Color(0xFFFF5C7A),
    Color(0xFF7C8591),
)

fun oNum(raw: String?): Double = raw?.toDoubleOrNull() ?: 0.0

/**
 * Whole amounts print with grouping and no decimals, others with exactly two: "1234" gives "1,234"
 * and "1234.5" gives "1,234.50"; unparseable input prints as "0".
 */
fun oMoney(raw: String?): String {
    val v = oNum(raw)
    // v % 1.0 is zero only for whole numbers; Locale.US keeps Latin digits and comma grouping
    // whatever the device locale is.
    val body = if (v % 1.0 == 0.0) "%,.0f".format(java.util.Locale.US, v)
    else "%,.2f".format(java.util.Locale.US, v)
    // The mark is part of the returned string, so its length and equality checks include it.
    return "\u200E$body"          // أرقام لاتينية مع علامة اتجاه LTR
}

/**
 * Same US grouping as oMoney, without the direction mark: 12345 gives "12,345".
 */
fun oCount(v: Int): String = "%,d".format(java.util.Locale.US, v)

// ===================================================================
//  KIT قاعدة: بطاقة / عنوان قسم / شريحة / ميل
// ===================================================================

@Composable
fun OCard(
    modifier: Modifier = Modifier,
    padding: Dp = 16.dp,
    radius: Dp = 22.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order matters: the shadow comes before clip so it is not cut away, the background
    // comes after clip so its corners are rounded, and padding comes last so content is inset
    // inside the surface.
    Column(
        modifier
            .appear()
            .fillMaxWidth()
            .shadow(6.dp, RoundedCornerShape(radius), ambientColor = OGold.copy(alpha = .10f), spotColor = OGold.copy(alpha = .10f))
            .clip(RoundedCornerShape(radius))
            .background(MaterialTheme.colorScheme.surface)
            .padding(padding),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/**
 * A section header with an accent bar, a title and an optional tappable link.
 */
@Composable
fun OSection(title: String, sub: String? = null, onSub: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().padding(top = 22.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.width(4.dp).height(18.dp).clip(RoundedCornerShape(50))
                .background(Ishaar.HeroBrush),
        )
        Spacer(Modifier.width(8.dp))
        // weight(1f) lets the title take the free space and pushes the link to the row's end.
        Text(title, Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
        // The link shows only when both sub and onSub are given; either one alone draws nothing.
        if (sub != null && onSub != null) {
            Text(sub,
                Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onSub).padding(6.dp),
                color = OGold, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * A badge that is not clickable: when selected it is solid colour with white text, otherwise a 13%
 * tint with coloured text.
 */
@Composable
fun OChip(text: String, color: Color, selected: Boolean = false) {
    Text(
        text,
        Modifier.clip(RoundedCornerShape(50))
            .background(if (selected) color else color.copy(alpha = .13f))
            .padding(horizontal = 9.dp, vertical = 3.dp),
        color = if (selected) Color.White else color,
        fontSize = 12.sp, fontWeight = FontWeight.Bold,
    )
}

// ميل: سهم لأعلى = تصاعد (أخضر)، سهم لأسفل = تراجع (أحمر)، بالنسبة المئوية.
@Composable
fun OTrend(delta: Int?, selected: Boolean = false) {
    // A null delta draws nothing, so the result of percentChange can be passed straight in.
    if (delta == null) return
    // Zero counts as rising, so 0 shows in green as "↑ 0٪".
    val good = delta >= 0
    val c = if (good) OGreen else ORed
    // The sign is carried by the arrow and the number is shown absolute: -12 shows as "↓ 12٪".
    Text(
        (if (good) "↑" else "↓") + " " + kotlin.math.abs(delta) + "٪",
        Modifier.clip(RoundedCornerShape(50))
            .background(c.copy(alpha = if (selected) .35f else .13f))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = if (selected) Color.White else c,
        fontSize = 12.sp, fontWeight = FontWeight.ExtraBold,
    )
}

/**
 * Returns null when before is zero or negative, which avoids dividing by zero; toInt truncates
 * toward zero, so 150 against 120 gives 25 and 100 against 120 (-16.67) gives -16.
 */
fun percentChange(now: Double, before: Double): Int? =
    if (before > 0) (((now - before) / before) * 100).toInt() else null

// ===================================================================
//  مكوّن RING (نسبة دائرية + تسمية)
// ===================================================================

@Composable
fun ORing(
    progress: Float,           // 0f..1f
    center: String,
    label: String,
    sub: String?,
    color: Color,
    modifier: Modifier = Modifier,
    size: Dp = 86.dp,
) {
    // Out-of-range progress is clamped before animating, so 1.4 draws a full ring; on first
    // composition the value starts at its target, and it animates over 700 ms only when progress
    // later changes.
    val p by animateFloatAsState(progress.coerceIn(0f, 1f), tween(700), label = "ring")
    val track = MaterialTheme.colorScheme.onSurface.copy(alpha = .09f)
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(size), contentAlignment = Alignment.Center) {
            Canvas(Modifier.size(size)) {
                val sw = 9.dp.toPx()
                // Both arcs start at -90°, the top of the circle: first a full faint track, then
                // the progress arc clockwise over 360·p degrees with round ends.
                drawArc(track, -90f, 360f, false, style = Stroke(sw))
                drawArc(color, -90f, 360f * p, false,
                    style = Stroke(sw, cap = StrokeCap.Round))
            }
            // Box centre alignment places this text over the middle of the canvas.
            Text(center, fontSize = 16.sp, fontWeight = FontWeight.Black)
        }
        Spacer(Modifier.height(8.dp))
        Text(label, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center, maxLines = 1)
        if (sub != null)
            Text(sub, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = .55f),
                textAlign = TextAlign.Center, maxLines = 1)
    }
}

// ===================================================================
//  مكوّن DONUT (رسم دائري + دليل ألوان)
// ===================================================================

@Composable
fun ODonut(
    slices: List<DonutSlice>,
    centerTop: String,
    centerBottom: String,
) {
    // When the values sum to zero or less, total becomes 1.0, so an empty list draws only the
    // track and the legend still divides safely.
    val total = slices.sumOf { it.value }.takeIf { it > 0 } ?: 1.0
    val track = MaterialTheme.colorScheme.onSurface.copy(alpha = .09f)
    // Remembered once and driven by LaunchedEffect(Unit), the sweep grows from 0 to 1 over 800 ms
    // only when the donut first enters composition; later changes to the slices redraw at once
    // without replaying it.
    val anim = remember { Animatable(0f) }
    LaunchedEffect(Unit) { anim.animateTo(1f, tween(800)) }
    val p = anim.value
    Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(132.dp), contentAlignment = Alignment.Center) {
            Canvas(Modifier.size(132.dp)) {
                val sw = 20.dp.toPx()
                drawArc(track, 0f, 360f, false, style = Stroke(sw))
                var start = -90f
                slices.forEachIndexed { i, s ->
                    val sweep = ((s.value / total) * 360f).toFloat() * p
                    // Slices of 0.5° or less are not drawn but still advance start; drawn arcs are
                    // inset by 1° at each end, which leaves a 2° gap between neighbours.
                    if (sweep > 0.5f)
                        // Colours cycle with i % OSeries.size, so the ninth slice reuses the first
                        // colour.
                        drawArc(OSeries[i % OSeries.size], start + 1f, sweep - 2f,
                            false, style = Stroke(sw))
                    start += sweep
                }
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(centerTop, fontSize = 15.sp, fontWeight = FontWeight.Black, maxLines = 1)
                Text(centerBottom, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = .55f))
            }
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (slices.isEmpty()) {
                Text("ما فيه مبيعات في هذي الفترة.", fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = .55f))
            }
            // The legend lists only the first six slices while the ring draws them all; indices
            // come from the same list, so legend dots match ring colours.
            slices.take(6).forEachIndexed { i, s ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(10.dp).clip(CircleShape).background(OSeries[i % OSeries.size]))
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        Text(s.label, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(s.detail, fontSize = 11.sp,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = .55f),
                            maxLines = 1)
                    }
                    // Shares are truncated, so 2 of 3 shows 66٪ and the listed percentages may sum
                    // to less than 100.
                    Text("${(s.value / total * 100).toInt()}٪",
                        fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
        }
    }
}

// ===================================================================
//  مكوّن COLUMN CHART (رسم أعمدة)
// ===================================================================

@Composable
fun OBars(
    values: List<Double>,
    height: Dp = 110.dp,
    highlightLast: Boolean = true,
) {
    // The scale is the largest value, or 1.0 when there are no values or none is positive.
    val maxV = values.maxOrNull()?.takeIf { it > 0 } ?: 1.0
    // The first index holding a positive maximum gets full gold, so on a tie the earliest bar
    // wins; with no positive value best is -1 and no bar gets it.
    val best = values.indexOfFirst { it > 0 && it == values.maxOrNull() }
    val track = MaterialTheme.colorScheme.onSurface.copy(alpha = .09f)
    // Gaps shrink to 1 dp when there are more than 31 bars, since every bar shares the width
    // equally through weight(1f).
    Row(Modifier.fillMaxWidth().height(height),
        horizontalArrangement = Arrangement.spacedBy(if (values.size > 31) 1.dp else 3.dp),
        verticalAlignment = Alignment.Bottom) {
        values.forEachIndexed { i, v ->
            val filled = v > 0
            // Positive bars get at least 4% height so small values stay visible (max 200, value 5
            // gives 0.025, raised to 0.04); zero or negative values show a 2% stub in the track
            // colour.
            val h = if (filled) (v / maxV).toFloat().coerceAtLeast(.04f) else .02f
            Box(
                Modifier.weight(1f).fillMaxHeight(h)
                    .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
                    .background(
                        when {
                            // Branches are checked in order, so the best bar stays OGold even when
                            // it is also the last one.
                            !filled -> track
                            i == best -> OGold
                            highlightLast && i == values.lastIndex -> OGoldLight
                            else -> OGold.copy(alpha = .45f)
                        },
                    ),
            )
        }
    }
}

// ===================================================================
//  مكوّن STAT (بطاقة KPI)
// ===================================================================

@Composable
fun OKpi(
    label: String, value: String, sub: String? = null,
    modifier: Modifier = Modifier, delta: Int? = null,
) {
    // Same shadow, clip and surface as OCard, but without appear or full width, so its size comes
    // from the caller's modifier.
    Column(
        modifier
            .shadow(6.dp, RoundedCornerShape(20.dp), ambientColor = OGold.copy(alpha = .10f), spotColor = OGold.copy(alpha = .10f))
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(14.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Text(label, color = MaterialTheme.colorScheme.onSurface.copy(alpha = .58f),
            fontSize = 12.sp, maxLines = 1)
        Spacer(Modifier.height(4.dp))
        Text(value, fontSize = 18.sp, fontWeight = FontWeight.Black, maxLines = 1)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight with fill = false lets sub take only the width it needs while giving way to
            // the trend badge.
            if (sub != null) Text(sub, Modifier.weight(1f, fill = false),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = .5f),
                fontSize = 11.sp, maxLines = 1)
            if (delta != null) {
                Spacer(Modifier.width(6.dp)); OTrend(delta, selected = false)
            }
        }
    }
}

// ===================================================================
//  مكوّن STOCK BAR (شريط قياس مع علامة اختيارية)
// ===================================================================

@Composable
fun OStockBar(count: Int, total: Int, sold: Int?, color: Color) {
    // max is the largest of total, count, twice the sold count and 1: count 30, total 0, sold 20
    // gives max 40, so the bar fills 75% and the marker sits at 50%.
    val out = sold ?: 0
    val max = maxOf(total, count, out * 2, 1).toFloat()
    val p by animateFloatAsState((count / max).coerceIn(0f, 1f), tween(600), label = "bar")
    Box(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp))
        .background(MaterialTheme.colorScheme.onSurface.copy(alpha = .09f)),
        contentAlignment = Alignment.TopStart) {
        // Any positive count shows at least a 2% sliver; a count of zero or below draws no fill.
        Box(Modifier.fillMaxWidth(p.coerceAtLeast(if (count > 0) .02f else 0f)).fillMaxHeight()
            .clip(RoundedCornerShape(4.dp))
            .background(Brush.horizontalGradient(listOf(color.copy(alpha = .7f), color))))
        if (sold != null && sold > 0) {
            // Because max is at least twice sold, the marker can never pass the middle of the bar.
            val markerP = (sold / max).coerceIn(0f, 1f)
            Row(Modifier.fillMaxWidth().fillMaxHeight(), horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top) {
                // Compose rejects a weight of zero or less, so each spacer is added only when its
                // share is positive, and together they place the 2 dp marker at markerP of the
                // width.
                if (markerP > 0f) Spacer(Modifier.weight(markerP))
                Box(Modifier.width(2.dp).fillMaxHeight()
                    .background(MaterialTheme.colorScheme.onSurface.copy(alpha = .55f)))
                if (markerP < 1f) Spacer(Modifier.weight(1f - markerP))
            }
        }
    }
}

// ===================================================================
//  مكوّن SEGMENTED (مقطّع اختيار)
// ===================================================================

@Composable
fun OSegmented(
    options: List<String>, selected: Int,
    onSelect: (Int) -> Unit,
) {
    // Holds no selection of its own: the caller must update selected from onSelect or the
    // highlight will not move, and an index outside the options highlights none.
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.onSurface.copy(alpha = .09f))
            .padding(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        options.forEachIndexed { i, o ->
            val on = i == selected
            // Every option gets an equal share of the width; clip comes before clickable so the
            // ripple keeps the rounded shape.
            Text(o,
                Modifier.weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (on) OGoldLight else Color.Transparent)
                    .clickable { onSelect(i) }
                    .padding(vertical = 9.dp),
                color = if (on) OInk else MaterialTheme.colorScheme.onSurface.copy(alpha = .7f),
                fontSize = 13.sp,
                fontWeight = if (on) FontWeight.ExtraBold else FontWeight.SemiBold,
                textAlign = TextAlign.Center)
        }
    }
}

/** One row of a page's links: its icon, title and line; a [danger] row is drawn in red. */
@Composable
fun NavLine(icon: ImageVector, title: String, sub: String, danger: Boolean, onClick: () -> Unit) {
    val tint = if (danger) ORed else OGold
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).clickable(onClick = onClick).padding(vertical = 12.dp, horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // contentDescription is null, so accessibility services read only the title and subtitle;
        // the whole row is the click target.
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(24.dp))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Bold, fontSize = 15.sp, color = if (danger) ORed else MaterialTheme.colorScheme.onSurface)
            Text(sub, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = .58f))
        }
    }
}
