/*
 * Shared visual building blocks for the app's banking screens. Colour constants and the easing
 * curve feed composables that draw night-sky backdrops with drifting radial clouds and animated
 * sine-wave line textures (BankNight, BankHeader). Other pieces are floating cards, step bars,
 * key-value rows, separators, success and celebration animations, a rejection shake, and an
 * account-number chip that can be tapped to copy. Most entrance animations run once from a
 * LaunchedEffect keyed on Unit, so they play on first composition and not on recomposition.
 * Looping backgrounds use infinite transitions whose values complete a full 2π cycle, so each
 * Restart has no visible jump.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowForwardIos
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Random
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

val BankInk = Color(0xFF0B0D22)        // سماء ليلية عميقة
val BankViolet = Color(0xFF7C5CFF)     // العلامة
val BankAzure = Color(0xFF4F8CFF)      // العلامة (فاتح)
val BankMint = Color(0xFF2FD8A4)
val BankGold = Color(0xFFFFC56B)
val BankOk = Color(0xFF16A34A)
val BankBad = Color(0xFFE5395F)

/**
 * The default linear gradient runs from the top-left corner to the bottom-right of whatever bounds
 * it fills, so the colours span the step bar diagonally at any width.
 */
val BankBrush = Brush.linearGradient(
    listOf(Color(0xFF6A4DF5), Color(0xFF8E5CFF), Color(0xFF4F8CFF)),
)

/** منحنى الإيزينج المشترك. */
val BankEase = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)

/** خطوط guilloché منسابة – ملمس بنكي. */
@Composable
fun Guilloche(
    modifier: Modifier,
    color: Color = Color.White,
    count: Int = 12,
    alpha: Float = 0.07f,
) {
    // phase sweeps 0 to 2π every 16 s, which shifts every wave sideways by one full period per
    // loop, so the restart lands on an identical frame.
    val t = rememberInfiniteTransition(label = "guilloche")
    val phase by t.animateFloat(
        0f, 2f * PI.toFloat(),
        infiniteRepeatable(tween(16000, easing = LinearEasing), RepeatMode.Restart),
        label = "phase",
    )
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        repeat(count) { i ->
            val fi = i.toFloat()
            val baseY = h * (0.15f + 0.75f * fi / count)
            // Amplitude cycles through 5%, 7% and 9% of the height as i mod 3 goes 0, 1, 2, so
            // neighbouring lines do not move in lockstep.
            val amp = h * (0.05f + (i % 3) * 0.02f)
            val path = Path()
            var x = 0f
            path.moveTo(0f, baseY)
            while (x <= w) {
                // x/w·4π puts two full sine periods across the width, and fi·0.45 offsets each
                // line's phase so the lines weave rather than stack.
                val y = baseY + sin(x / w * 4f * PI.toFloat() + phase + fi * 0.45f) * amp
                path.lineTo(x, y)
                // The wave is sampled every 8 px, so the last point can stop up to 8 px short of
                // the right edge.
                x += 8f
            }
            drawPath(path, color.copy(alpha = alpha), style = Stroke(width = 1.1f))
        }
    }
}

/* =========================================================
 *  BankHeader – الرأس الموحّد
 * ========================================================= */

@Composable
fun BankHeader(
    title: String,
    onBack: () -> Unit,
    trailing: (() -> Unit)? = null,
    bottomPadding: Dp = 54.dp,
    accent: @Composable ColumnScope.() -> Unit = {},
) {
    val t = rememberInfiniteTransition(label = "bank-header")
    // drift loops 0 to 1 every 14 s; it is turned into an angle below so the clouds trace closed
    // ellipses.
    val drift by t.animateFloat(
        0f, 1f, infiniteRepeatable(tween(14000, easing = LinearEasing), RepeatMode.Restart),
        label = "drift",
    )
    // enter goes from 0 to 1 once over 700 ms and drives the fade and slide of both the title and
    // the accent slot.
    val enter = remember { Animatable(0f) }
    LaunchedEffect(Unit) { enter.animateTo(1f, tween(700, easing = BankEase)) }

    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(bottomStart = 36.dp, bottomEnd = 36.dp))
            .background(BankInk),
    ) {
        // سحابتان كبيرتان تنجرفان ببطء
        Canvas(Modifier.matchParentSize()) {
            // Each cloud centre moves on a small ellipse around a fixed anchor; the second swaps
            // sin and cos so it moves out of step with the first.
            val a = drift * 2f * PI.toFloat()
            val w = size.width
            drawCloud(
                this, BankViolet,
                Offset(w * (0.15f + 0.1f * cos(a)), size.height * (0.2f + 0.1f * sin(a))),
                w * 0.85f, 0.6f,
            )
            drawCloud(
                this, BankAzure,
                Offset(w * (0.95f + 0.06f * sin(a)), size.height * (0.8f + 0.08f * cos(a))),
                w * 0.7f, 0.5f,
            )
        }

        // ملمس خطوط (guilloché) خفيف فوق السحب
        Guilloche(Modifier.matchParentSize())

        // bottomPadding leaves empty dark space under the content; BankSheet's negative offset (30
        // dp by default, less than the 54 dp default here) can pull a following card up into it.
        Column(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 20.dp)
                .padding(top = 8.dp, bottom = bottomPadding),
        ) {
            // شريط العنوان
            Row(Modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
                BankGlassButton(onClick = onBack) {
                    Icon(Icons.Rounded.ArrowForwardIos, "عودة", tint = Color.White, modifier = Modifier.size(16.dp))
                }
                Spacer(Modifier.width(12.dp))
                Text(
                    title,
                    Modifier
                        .weight(1f)
                        .graphicsLayer { alpha = enter.value; translationX = (1f - enter.value) * 40f },
                    color = Color.White, fontSize = 21.sp, fontWeight = FontWeight.ExtraBold,
                )
                // The info button appears only when a trailing callback is supplied, and that
                // callback becomes its click handler.
                if (trailing != null) {
                    BankGlassButton(onClick = trailing) {
                        Icon(Icons.Rounded.Info, null, tint = Color.White, modifier = Modifier.size(18.dp))
                    }
                }
            }
            // المحتوى المخصص — داخل الرأس
            Column(Modifier.graphicsLayer { alpha = enter.value; translationY = (1f - enter.value) * 50f }) {
                accent()
            }
        }
    }
}

/**
 * The radial gradient fades from the colour at the given alpha at the centre to transparent at the
 * radius, so the circle has a soft edge.
 */
private fun DrawScope.drawCloud(scope: DrawScope, color: Color, center: Offset, radius: Float, alpha: Float) {
    scope.drawCircle(
        Brush.radialGradient(listOf(color.copy(alpha = alpha), Color.Transparent), center = center, radius = radius),
        radius = radius, center = center,
    )
}

@Composable
fun BankGlassButton(onClick: () -> Unit, content: @Composable () -> Unit) {
    // Clipping comes before background and clickable, so the fill and the touch ripple both follow
    // the 14 dp rounded corners.
    Box(
        Modifier
            .size(44.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White.copy(alpha = 0.12f))
            .border(1.dp, Color.White.copy(alpha = 0.16f), RoundedCornerShape(14.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/* =========================================================
 *  BankSheet – البطاقة العائمة فوق الرأس
 * ========================================================= */

@Composable
fun BankSheet(
    overlap: Dp = 30.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // lift springs from 0 to 1 on first composition; with damping 0.8 it may overshoot slightly
    // before settling.
    val lift = remember { Animatable(0f) }
    LaunchedEffect(Unit) { lift.animateTo(1f, spring(dampingRatio = 0.8f, stiffness = 260f)) }

    // The negative offset moves the card up over whatever sits above it without changing its
    // measured height. The graphicsLayer slides it from 120 px lower while fading it in, and the
    // shadow, clip and surface fill then share the 28 dp shape.
    Column(
        Modifier
            .fillMaxWidth()
            .offset(y = -overlap)
            .padding(horizontal = 14.dp)
            .graphicsLayer { translationY = (1f - lift.value) * 120f; alpha = lift.value }
            .shadow(18.dp, RoundedCornerShape(28.dp), ambientColor = BankViolet.copy(alpha = 0.25f), spotColor = BankViolet.copy(alpha = 0.25f))
            .clip(RoundedCornerShape(28.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(18.dp),
        content = content,
    )
}

@Composable
fun BankLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text, modifier,
        color = MaterialTheme.colorScheme.onSurface.copy(0.55f),
        fontSize = 13.sp, fontWeight = FontWeight.Bold,
    )
}

/* =========================================================
 *  مؤشر الخطوات — الخطوة الحالية بخط أعرض
 * ========================================================= */

@Composable
fun BankSteps(labels: List<String>, current: Int) {
    val prog = remember { Animatable(0f) }
    // Keyed on current, so each step change restarts the effect and animates prog from wherever it
    // is to the new index over 500 ms.
    LaunchedEffect(current) { prog.animateTo(current.toFloat(), tween(500, easing = BankEase)) }
    val track = MaterialTheme.colorScheme.onSurface.copy(0.18f)
    Column {
        // مسار خفيف وشريط تقدم ناعم
        Box(
            Modifier
                .fillMaxWidth()
                .height(4.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(track),
        ) {
            // The fill reaches the end of the current step: with 4 labels and current 1, f = (1 +
            // 1) / 4 = 0.5, and at current 3 it is 1.0. The clamp keeps the fraction inside 0..1.
            val f = ((prog.value + 1f) / labels.size).coerceIn(0f, 1f)
            Box(
                Modifier
                    .fillMaxWidth(f)
                    .height(4.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(BankBrush),
            )
        }
        Spacer(Modifier.height(8.dp))
        // وسوم الخطوات
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // Steps at or before current are drawn in the brand colour; only the current step is
            // also extra bold.
            labels.forEachIndexed { i, s ->
                val isCur = i == current
                val done = i <= current
                Text(
                    "${i + 1}. $s",
                    color = when {
                        isCur -> BankViolet
                        done -> BankViolet
                        else -> MaterialTheme.colorScheme.onSurface.copy(0.45f)
                    },
                    fontSize = 12.sp,
                    fontWeight = if (isCur) FontWeight.ExtraBold else FontWeight.SemiBold,
                )
            }
        }
    }
}

/* =========================================================
 *  صف بيانات داخل بطاقة (مفتاح قيمة) — يدعم قيمة ملوّنة
 * ========================================================= */

@Composable
fun BankRow(label: String, value: String, strong: Boolean = false, valueColor: Color = Color.Unspecified, ltr: Boolean = false) {
    Row(Modifier.fillMaxWidth().padding(vertical = 9.dp), verticalAlignment = Alignment.Top) {
        // The fixed 118 dp label width lines values up in one column across rows, and the value
        // takes all remaining width through weight.
        Text(label, Modifier.width(118.dp), color = MaterialTheme.colorScheme.onSurface.copy(0.58f), fontSize = 13.5.sp)
        // When ltr is set, only the value text is laid out left-to-right. Under LTR, TextAlign.End
        // means the right edge, the same side that default start alignment uses in an RTL row.
        if (ltr) {
            // قيمة بيانات (لغة أجنبية) تُعكَس داخل الفقرة العربية → يعرضها LTR
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                Text(
                    value, Modifier.weight(1f),
                    color = valueColor,
                    fontSize = if (strong) 15.5.sp else 14.5.sp,
                    fontWeight = if (strong) FontWeight.ExtraBold else FontWeight.Bold,
                    textAlign = TextAlign.End,
                )
            }
        } else {
            Text(
                value, Modifier.weight(1f),
                color = valueColor,
                fontSize = if (strong) 15.5.sp else 14.5.sp,
                fontWeight = if (strong) FontWeight.ExtraBold else FontWeight.Bold,
            )
        }
    }
}

@Composable
fun DashedRule(color: Color = MaterialTheme.colorScheme.onSurface.copy(0.15f)) {
    Canvas(Modifier.fillMaxWidth().height(1.dp)) {
        var x = 0f
        while (x < size.width) {
            // Dashes are 8 px long every 14 px, leaving 6 px gaps. The end point is clamped to the
            // width so the last dash stops at the edge.
            drawLine(color, Offset(x, 0f), Offset(x + 8f, 0f).let { Offset(minOf(it.x, size.width), 0f) }, strokeWidth = 2f)
            x += 14f
        }
    }
}

/** حافة على شكل سنّ منشار. */
@Composable
fun ZigZagEdge(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier.fillMaxWidth().height(12.dp)) {
        val tooth = 18f
        val p = Path()
        p.moveTo(0f, 0f)
        var x = 0f
        while (x < size.width) {
            // Each pass draws down to the midpoint of a tooth on the bottom edge and back up to
            // the top at the next multiple of 18 px, which forms downward-pointing triangles.
            p.lineTo(x + tooth / 2, size.height); x += tooth; p.lineTo(x, 0f)
        }
        // Closing back along the top edge gives one filled shape whose flat side is at the top.
        p.lineTo(size.width, 0f); p.close()
        drawPath(p, color)
    }
}

/* =========================================================
 *  نجاح — حلقات متموّجة تتسع وتخفت
 * ========================================================= */

@Composable
fun SuccessRings(size: Dp, color: Color = BankMint) {
    val t = rememberInfiniteTransition(label = "rings")
    val p by t.animateFloat(
        0f, 1f, infiniteRepeatable(tween(2200, easing = LinearEasing), RepeatMode.Restart),
        label = "wave",
    )
    Canvas(Modifier.size(size)) {
        // The size parameter hides DrawScope.size inside the lambda, so this.size is needed to
        // read the canvas size in pixels.
        val c = Offset(this.size.width / 2f, this.size.height / 2f)
        val max = this.size.minDimension / 2f
        repeat(3) { i ->
            val k = ((p + i / 3f) % 1f)
            val a = (1f - k)
            // As k goes from 0 to 1, the radius grows from 45% to 100% of half the smaller side,
            // alpha falls from 0.45 to 0, and the stroke thins from 4 dp to 1 dp.
            drawCircle(color.copy(alpha = a * 0.45f), radius = max * (0.45f + 0.55f * k), center = c, style = Stroke(width = (1f + 3f * a).dp.toPx()))
        }
    }
}

/* =========================================================
 *  قصاصات احتفالية تسقط مرة واحدة
 * ========================================================= */

@Composable
fun Confetti(modifier: Modifier) {
    val progress = remember { Animatable(0f) }
    LaunchedEffect(Unit) { progress.animateTo(1f, tween(2400, easing = FastOutSlowInEasing)) }
    val parts = remember {
        // A fixed seed gives the same 46 pieces on every run, and remember keeps them across
        // recompositions.
        val r = Random(5)
        List(46) {
            // x0, delay, speed, spin, color(0..3)
            floatArrayOf(r.nextFloat(), r.nextFloat() * 0.4f, 0.6f + r.nextFloat() * 0.8f, r.nextFloat() * 360f, r.nextInt(4).toFloat())
        }
    }
    val colors = listOf(BankViolet, BankAzure, BankMint, BankGold)
    Canvas(modifier) {
        val pr = progress.value
        // Once the single 2.4 s run finishes nothing is drawn, so the confetti disappears after
        // one fall.
        if (pr >= 1f) return@Canvas
        parts.forEach { p ->
            val x0 = p[0]; val delay = p[1]; val speed = p[2]; val spin = p[3]; val ci = p[4].toInt()
            // Each piece's own timeline starts after its delay and is stretched to finish with the
            // overall progress. With delay 0.2 and pr 0.6, lt = 0.4 / 0.8 = 0.5, so the piece is
            // half-faded at 0.5·speed of the height, less 20 px.
            val lt = ((pr - delay) / (1f - delay)).coerceIn(0f, 1f)
            if (lt <= 0f) return@forEach
            // Subtracting 20 px starts pieces just above the top edge, and speeds above 1 carry a
            // piece past the bottom before lt reaches 1.
            val y = size.height * lt * speed - 20f
            // spin also acts as a radian phase here, so pieces sway ±30 px out of step with one
            // another.
            val x = size.width * x0 + sin(lt * 8f + spin) * 30f
            val a = (1f - lt).coerceIn(0f, 1f)
            // Each piece turns 540° (one and a half turns) over its fall, starting from its random
            // angle, around its own centre.
            rotate(spin + lt * 540f, Offset(x, y)) {
                drawRect(colors[ci].copy(alpha = a), Offset(x - 5f, y - 9f), Size(10f, 18f))
            }
        }
    }
}

/* =========================================================
 *  اهتزاز الرفض
 * ========================================================= */

@Composable fun rememberShake(): Animatable<Float, AnimationVector1D> = remember { Animatable(0f) }

/**
 * Each animateTo suspends until it finishes, so the six 55 ms legs run in sequence for about 330
 * ms. The swings shrink and alternate sign before the value settles at 0, and the call must run
 * inside a coroutine.
 */
suspend fun Animatable<Float, AnimationVector1D>.shake() {
    listOf(14f, -12f, 9f, -6f, 3f, 0f).forEach { animateTo(it, tween(55)) }
}

/* =========================================================
 *  خلفية الليل المشتركة — سماء عميقة + سحب + خطوط guilloché رفيعة
 * ========================================================= */

@Composable
fun BankNight(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val t = rememberInfiniteTransition(label = "night")
    // d loops every 12 s, faster than the header drift, and is likewise turned into a full angle
    // for seamless cloud orbits.
    val d by t.animateFloat(0f, 1f, infiniteRepeatable(tween(12000, easing = LinearEasing), RepeatMode.Restart), label = "d")
    Box(modifier.fillMaxSize().background(BankInk)) {
        Canvas(Modifier.fillMaxSize()) {
            val a = d * 2f * PI.toFloat()
            val w = size.width
            // The first cloud's radius equals the full width, so its glow covers most of the
            // screen. The second is slightly smaller and anchored near the lower-right corner.
            drawCloud(this, BankViolet, Offset(w * (0.2f + 0.15f * cos(a)), size.height * (0.25f + 0.06f * sin(a))), size.width, 0.55f)
            drawCloud(this, BankAzure, Offset(size.width * (0.9f + 0.08f * sin(a)), size.height * (0.85f + 0.05f * cos(a))), size.width * 0.9f, 0.45f)
        }
        // A denser, fainter line texture than the header default (18 lines at 5%) sits above the
        // clouds, and content is composed last so it draws on top of both.
        Guilloche(Modifier.fillMaxSize(), count = 18, alpha = 0.05f)
        content()
    }
}

/* =========================================================
 *  أيقونة دائرية بخلفية ملوّنة
 * ========================================================= */

@Composable
fun CircleIcon(icon: ImageVector, tint: Color, size: Dp = 42.dp) {
    Box(
        Modifier.size(size).clip(CircleShape).background(tint.copy(alpha = 0.12f)),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, tint = tint, modifier = Modifier.size(size * 0.5f)) }
}

/* =========================================================
 *  رقم الحساب — رقم واضح قابل للنسخ بلمسة
 * ========================================================= */

@Composable
fun AccountChip(account: String?, onDark: Boolean = true) {
    // A null, empty or whitespace-only account composes nothing at all, not even the label.
    if (account.isNullOrBlank()) return
    val ctx = LocalContext.current
    // onDark picks white text on a translucent white fill for dark headers, or brand colour on a
    // faint brand tint for light surfaces.
    val fg = if (onDark) Color.White else BankViolet
    val bg = if (onDark) Color.White.copy(alpha = 0.12f) else BankViolet.copy(alpha = 0.10f)
    Row(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(bg)
            .border(1.dp, fg.copy(alpha = 0.18f), RoundedCornerShape(50))
            .clickable { copyToClipboard(ctx, "رقم الحساب", account) }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("رقم الحساب", color = fg.copy(alpha = 0.75f), fontSize = 12.sp)
        Spacer(Modifier.width(6.dp))
        // الرقم لاتيني → يُعرض من اليسار لليمين وسط نص عربي
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Text(account, color = fg, fontSize = 13.5.sp, fontWeight = FontWeight.ExtraBold)
        }
        Spacer(Modifier.width(6.dp))
        Icon(Icons.Rounded.ContentCopy, "نسخ", tint = fg.copy(alpha = 0.85f), modifier = Modifier.size(14.dp))
    }
}
