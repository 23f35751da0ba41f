/*
 * Renders a percentage ring gauge card for the admin server screen. The color comes from gaugeTone
 * on the raw pct, and an Animatable fraction drives the drawn arc.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.LivePoint
import com.velvinor.hotspot.data.model.ServerActions
import com.velvinor.hotspot.data.model.ServerHostState
import com.velvinor.hotspot.data.model.ServerLive
import com.velvinor.hotspot.data.model.ServerPoint
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.screens.settings.guardPayment
import java.time.OffsetDateTime
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Ring gauge animated to pct percent, with the percentage inside and title and label below.
@Composable
internal fun Ring(title: String, pct: Double?, label: String, modifier: Modifier) {
    val scheme = MaterialTheme.colorScheme
    val tone = gaugeTone(pct)
    // Starts at 0 and is remembered across recompositions, so the first display sweeps up from
    // empty.
    val anim = remember { Animatable(0f) }
    // Restarts whenever pct changes. For example, 73.6 gives 0.736, null gives 0, and 150 is
    // clamped to 1.
    LaunchedEffect(pct) { anim.animateTo(((pct ?: 0.0) / 100).toFloat().coerceIn(0f, 1f), tween(900, easing = FastOutSlowInEasing)) }
    val track = scheme.onSurface.copy(alpha = 0.08f)
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(scheme.surface)
            .border(1.dp, scheme.outlineVariant, RoundedCornerShape(20.dp))
            .padding(horizontal = 6.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The canvas and the percentage text share this 78dp box, so the text sits centered inside
        // the ring.
        Box(Modifier.size(78.dp), contentAlignment = Alignment.Center) {
            Canvas(Modifier.size(78.dp)) { ringCanvas(track, tone, anim, this) }
            // Uses the unclamped pct and truncates it, so 73.6 shows "73%" and 150 shows "150%" on
            // a full ring. Null shows a dash.
            Text(if (pct == null) "—" else "${pct.toInt()}%", fontSize = 18.sp, fontWeight = FontWeight.Black, color = tone)
        }
        Text(title, fontSize = 13.5.sp, fontWeight = FontWeight.ExtraBold)
        // Caps long labels at two lines so cards in a row keep similar heights.
        Text(label, fontSize = 10.5.sp, color = scheme.onSurface.copy(alpha = 0.55f), textAlign = TextAlign.Center, maxLines = 2)
    }
}

/*
 * Draws small trend charts of server metrics and formats bit rates as text. SeriesChart pulls one
 * value from each ServerPoint, drops nulls, shows the label with the latest value, and passes the
 * series to Spark. Spark scales the series against a fixed maximum or its own peak and paints a
 * filled line. bitsText works on its own.
 */
@Composable
private fun Spark(list: List<Float>, max: Float?, color: Color) {
    // With no fixed maximum, the ceiling is the peak plus 15%, with the peak floored at 0.01 so an
    // all-zero series never divides by zero; a peak of 40 gives a ceiling of 46.
    val top = max ?: ((list.maxOrNull() ?: 1f).coerceAtLeast(0.01f) * 1.15f)
    Canvas(Modifier.fillMaxWidth().height(70.dp)) {
        // A line needs two points, and this check also keeps step from dividing by zero.
        if (list.size < 2) return@Canvas
        val step = size.width / (list.size - 1)
        val line = Path()
        val area = Path()
        list.forEachIndexed { i, v ->
            val x = i * step
            // Values above the ceiling or below zero are clipped to the chart edges, and y is
            // flipped so that full scale sits at the top.
            val y = (size.height - (v / top).coerceIn(0f, 1f) * size.height)
            // The fill path starts at the bottom-left corner so it can close along the baseline.
            if (i == 0) { line.moveTo(x, y); area.moveTo(x, size.height) } else line.lineTo(x, y)
            area.lineTo(x, y)
        }
        area.lineTo(size.width, size.height)
        area.close()
        drawPath(area, Brush.verticalGradient(listOf(color.copy(alpha = 0.28f), Color.Transparent)))
        drawPath(line, color, style = androidx.compose.ui.graphics.drawscope.Stroke(
            width = 2.dp.toPx(), cap = androidx.compose.ui.graphics.StrokeCap.Round))
        drawLine(color.copy(alpha = 0.15f), Offset(0f, size.height), Offset(size.width, size.height), 1f)
    }
}

@Composable
internal fun SeriesChart(label: String, points: List<ServerPoint>, max: Float? = 100f, pick: (ServerPoint) -> Float?) {
    val vals = points.mapNotNull(pick)
    // When fewer than two values are non-null, the whole row is skipped, not only the chart.
    if (vals.size < 2) return
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
        // Series without a fixed maximum show two decimals, and bounded series are rounded to
        // whole numbers.
        Text(String.format(Locale.US, if (max == null) "%.2f" else "%.0f", vals.last()),
            fontSize = 12.5.sp, fontWeight = FontWeight.Black,
            color = gaugeTone(if (max == null) null else vals.last().toDouble()))
    }
    Spark(vals, max, if (max == null) SevNotice else
        gaugeTone(vals.last().toDouble()))
}

// The result is wrapped in left-to-right isolate marks so it renders correctly inside RTL text.
fun bitsText(bps: Double?): String {
    if (bps == null) return "—"
    // For example, 2,400,000 bps becomes 2.4 with the unit Mbps.
    val (v, u) = when {
        bps >= 1e9 -> (bps / 1e9) to "Gbps"
        bps >= 1e6 -> (bps / 1e6) to "Mbps"
        bps >= 1e3 -> (bps / 1e3) to "Kbps"
        else -> bps to "bps"
    }
    // Scaled values of 100 or more drop the decimal, so 150,000 bps reads as 150 Kbps.
    return "\u2066" + String.format(Locale.US, if (v >= 100) "%.0f" else "%.1f", v) + " $u\u2069"
}

/*
 * Renders a live server-status card from a list of sampled points and optional interface info. The
 * newest sample supplies the headline numbers for download, upload, CPU, requests, disk and load.
 * The whole list feeds the sparklines and the peak line. For charts, missing sample fields become
 * zero. For headline text they become a dash or are passed as null to the formatters. Sections are
 * stacked in fixed order inside one SrvCard, separated by spacers.
 */
@Composable
internal fun LivePanel(points: List<LivePoint>, info: ServerLive?, brand: androidx.compose.ui.graphics.Color) {
    // last is null when points is empty, so every headline then takes its null fallback.
    val last = points.lastOrNull()
    SrvCard("مباشر الآن") {
        val down = Color(0xFF2FB6A3); val up = Color(0xFF7C6BFF)
        Row(verticalAlignment = Alignment.CenterVertically) {
            LiveDot(); Spacer(Modifier.width(6.dp))
            // The caption prefix depends only on whether source equals "host". If info or its
            // interfaces is null, a measuring placeholder is shown instead.
            Text(info?.interfaces?.let { (if (it.source == "host") "منفذ الخادم: " else "منفذ المنصة: ") + it.names.joinToString("، ") } ?: "جاري القياس…",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = .6f), fontSize = 12.sp)
        }
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            BigNumber("تنزيل ↓", bitsText(last?.rxBps), down, Modifier.weight(1f))
            BigNumber("رفع ↑", bitsText(last?.txBps), up, Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        // Nulls become 0 rather than being dropped, so both series keep the same length and index
        // order as points.
        DualSpark(points.map { (it.rxBps ?: 0.0).toFloat() }, points.map { (it.txBps ?: 0.0).toFloat() }, down, up)
        // maxOrNull yields null for an empty list. For example, rx values [null, 2e6, 5e5] give a
        // peak of 2e6.
        val peakRx = points.map { it.rxBps ?: 0.0 }.maxOrNull()
        val peakTx = points.map { it.txBps ?: 0.0 }.maxOrNull()
        // durationShort receives the sample count, not a measured time span.
        Text("أعلى سرعة في آخر ${durationShort(points.size)}: ↓ ${bitsText(peakRx)} · ↑ ${bitsText(peakTx)}",
            modifier = Modifier.padding(top = 4.dp), color = MaterialTheme.colorScheme.onSurface.copy(alpha = .55f), fontSize = 11.5.sp)

        Spacer(Modifier.height(14.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("المعالج", modifier = Modifier.weight(1f), fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
            // The same cpu value picks the colour for both this text and the sparkline below.
            Text(last?.cpu?.let { "$it%" } ?: "—", color = gaugeTone(last?.cpu), fontSize = 13.sp, fontWeight = FontWeight.Black)
        }
        Spark(points.map { (it.cpu ?: 0.0).toFloat() }, 100f, gaugeTone(last?.cpu))
        Spacer(Modifier.height(12.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("الطلبات في الثانية", modifier = Modifier.weight(1f), fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
            // errs is non-null only when eps > 0, so a zero error rate neither adds text nor
            // switches the colour to SevWarning.
            val errs = last?.eps?.takeIf { it > 0 }
            Text(buildList {
                // toInt truncates. For example, rps 12.7, avgMs 40 and eps 2.0 join into "12/ث ·
                // 40 ms · أخطاء 2/ث".
                add("${last?.rps?.toInt() ?: 0}/ث"); last?.avgMs?.let { add("$it ms") }
                errs?.let { add("أخطاء ${it.toInt()}/ث") }
            }.joinToString(" · "), color = if (errs != null) SevWarning else brand, fontSize = 13.sp, fontWeight = FontWeight.Black)
        }
        // A null ceiling is passed here, unlike the fixed 100f used for CPU.
        Spark(points.map { it.rps.toFloat() }, null, brand)

        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            BigNumber("قراءة القرص", "${bytesText(last?.diskReadBps)}/ث", SevNotice, Modifier.weight(1f), true)
            BigNumber("كتابة القرص", "${bytesText(last?.diskWriteBps)}/ث", SevWarning, Modifier.weight(1f), true)
            // Locale.US keeps "." as the decimal separator on any device. For example, 0.5 shows
            // as "0.50".
            BigNumber("الحمل", last?.load1?.let { String.format(Locale.US, "%.2f", it) } ?: "—", SevInfo, Modifier.weight(1f), true)
        }
    }
}

/*
 * Provides Compose building blocks for an admin server screen: a pulsing live marker, a tinted
 * stat tile, a two-series line chart and a compact duration label. The composables hold no state
 * except LiveDot's own infinite animation, and callers supply all data and colors. DualSpark draws
 * both series against one shared maximum so their heights can be compared directly.
 */
// Pulsing red dot marking live data.
@Composable
private fun LiveDot() {
    val inf = rememberInfiniteTransition(label = "dot")
    // Alpha runs from 0.3 to 1 over 700 ms, then reverses, so one full pulse takes 1.4 s.
    val a by inf.animateFloat(0.3f, 1f, infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "a")
    Box(Modifier.size(9.dp).graphicsLayer { alpha = a }.clip(CircleShape).background(SevCritical))
}

/**
 * The tile background is the accent color at 10% alpha, and the label is dimmed to 60% onSurface.
 * Setting small shrinks the value from 22sp to 14sp, and maxLines of 1 makes long text truncate
 * instead of growing the tile.
 */
@Composable
private fun BigNumber(label: String, value: String, accent: Color, modifier: Modifier, small: Boolean = false) {
    Column(modifier.clip(RoundedCornerShape(16.dp)).background(accent.copy(alpha = 0.10f))
        .padding(horizontal = 12.dp, vertical = 10.dp), verticalArrangement = Arrangement.Top) {
        Text(label, fontSize = 11.5.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), maxLines = 1)
        Text(value, fontSize = if (small) 14.sp else 22.sp, fontWeight = FontWeight.Black, color = accent, maxLines = 1)
    }
}

// Two sparklines sharing one scale, right-aligned; only the first series gets a gradient fill.
@Composable
private fun DualSpark(download: List<Float>, upload: List<Float>, downloadColor: Color, uploadColor: Color) {
    // The shared ceiling is the largest value across both series, at least 1, plus 15% headroom.
    // For example, a peak of 40 gives 46, so the peak sits at about 87% of the height, and empty
    // lists give 1.15.
    val mx = maxOf(1f, (download + upload).maxOrNull() ?: 1f) * 1.15f
    Canvas(modifier = Modifier.fillMaxWidth().height(90.dp)) {
        fun line(series: List<Float>, color: Color, fill: Boolean) {
            // A single point cannot form a line, and this check also keeps the dx divisor above
            // zero.
            if (series.size < 2) return
            val dx = size.width / (series.size - 1)
            val path = Path(); val fillPath = Path()
            // x counts back from the right edge, so the last sample lands at width and index 0 at
            // 0, and each series spans the full width.
            series.forEachIndexed { i, v ->
                val x = size.width - (series.size - 1 - i) * dx
                // Values are clamped to the range 0 to mx, and y is inverted because canvas y
                // grows downward.
                val y = size.height - (v / mx).coerceIn(0f, 1f) * size.height
                if (i == 0) { path.moveTo(x, y); fillPath.moveTo(x, size.height) } else path.lineTo(x, y)
                fillPath.lineTo(x, y)
            }
            fillPath.lineTo(size.width, size.height); fillPath.close()
            if (fill) drawPath(fillPath, Brush.verticalGradient(listOf(color.copy(alpha = 0.25f), Color.Transparent)))
            drawPath(path, color, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))
        }
        // The first series is drawn first, so the second line paints over its gradient.
        line(download, downloadColor, true)
        line(upload, uploadColor, false)
    }
}

/**
 * Values of 120 or more show whole minutes by integer division, so 150 shows 2. Values from 60 to
 * 119 use the single-minute word, 3 to 10 use one seconds form, and everything else, including 0,
 * 11 to 59 and negatives, uses the other.
 */
private fun durationShort(s: Int): String = when {
    s >= 120 -> "${s / 60} دقائق"
    s >= 60 -> "دقيقة"
    s in 3..10 -> "$s ثوانٍ"
    else -> "$s ثانية"
}

/*
 * Builds an admin card that restarts the server's services or reboots the machine, and shows the
 * status and history of those requests. A loop keyed on a counter fetches the action snapshot
 * every 2 seconds while any action is pending or running, and every 30 seconds otherwise. Bumping
 * the counter restarts that loop at once. The snapshot decides what the card shows: either a
 * status strip for the first open action, with a cancel link while it has not begun, or the two
 * request buttons, plus up to four finished actions. A button stores the kind and opens a
 * confirmation dialog for host and timing. Confirming passes the request to guardPayment as its
 * trailing lambda, which calls admin.requestServerAction and then refreshes.
 */
/**
 * بطاقة التحكم بالخادم: إعادة تشغيل الخدمات/الجهاز + ترقيعات الأمان المثبّتة.
 * بعد طلب عملية تُعاد الاستطلاعات كل ثانيتين لمعرفة الاستجابة والنتيجة.
 */
@Composable
internal fun ServerControlCard(model: AuthViewModel, brand: Color) {
    val admin = model.platformAdmin
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Latest snapshot from admin.serverActions(). It stays null until the first fetch succeeds, so
    // the banner, status strip and history are hidden until then.
    var actions by remember { mutableStateOf<ServerActions?>(null) }
    // A non-null value both opens the confirmation dialog and supplies the kind string sent to
    // requestServerAction.
    var asking by remember { mutableStateOf<String?>(null) } // "reboot" | "restart_services"
    var whenNow by remember { mutableStateOf(true) }  // true = الآن، false = الليلة 3ص
    // Remembered at card level, so a host picked in one dialog is still selected the next time the
    // dialog opens.
    var selectedHost by remember { mutableStateOf<String?>(null) } // الخادم المختار (null=أول خادم)
    // Set while a cancel or request call is in flight. The cancel link reads it to disable itself.
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // Key of the polling LaunchedEffect. Changing it cancels the running loop and starts a new one
    // that fetches right away.
    var tick by remember { mutableStateOf(0) }

    // Used after cancel or request so the new state appears now instead of after up to 30 seconds
    // of the slow poll.
    fun refresh() { tick++ }

    // استطلاع: سريع (2ث) ما دام فيه عملية قيد التنفيذ، وبطيء (30ث) بدونها.
    // ينتهي مع خروج المدير من الشاشة (إلغاء الحلقة).
    LaunchedEffect(tick) {
        while (true) {
            // A failed fetch yields null, and the elvis keeps the previous snapshot, so a network
            // error never blanks the card.
            actions = runCatching { admin.serverActions() }.getOrNull() ?: actions
            // The == true turns a null snapshot or null list into false, so with no data the loop
            // polls at the slow 30-second rate.
            val running = actions?.actions?.any { it.status == "pending" || it.status == "running" } == true
            delay(if (running) 2_000 else 30_000)
        }
    }

    // Only the first pending or running action is shown. If the list holds several open actions,
    // the others appear nowhere in this card.
    val open = actions?.actions?.firstOrNull { it.status == "pending" || it.status == "running" }

    SrvCard("التحكم بالخادم") {
        // تحذير إعادة التشغيل المعلّقة
        if (actions?.rebootRequired == true) {
            // Shown only when rebootRequired is exactly true; a null snapshot or null flag hides
            // it.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(SevWarning.copy(alpha = 0.14f))
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.Warning, null, Modifier.size(20.dp), tint = SevWarning)
                Spacer(Modifier.width(8.dp))
                Text(
                    "فيه تحديثات أمنية مثبتة تنتظر إعادة تشغيل السيرفر لتعمل.",
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.height(10.dp))
        }

        // While an action is open the two request buttons are replaced by the status strip, so a
        // second request cannot be started from this card.
        if (open != null) {
            // عملية مفتوحة — شريط حالة مع إلغاء إن كانت مجدولة لم تبدأ بعد
            val color = if (open.status == "running") SevNotice else SevWarning
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(color.copy(alpha = 0.12f))
                    .padding(12.dp),
            ) {
                // اسم العملية + الخادم المستهدف (يظهر فقط عند >1 خادم)
                val hostSuffix = if ((actions?.hosts?.size ?: 0) > 1) " · " + (open.host ?: "") else ""
                // hostSuffix appends " · host" only when the snapshot lists more than one host; a
                // null host gives an empty name.
                Text(open.label + hostSuffix, color = color, fontSize = 14.5.sp, fontWeight = FontWeight.ExtraBold)
                // runAt is parsed as an ISO-8601 date-time with offset. The action counts as
                // started when runAt is at most 5 seconds ahead of now. For example, runAt 3
                // seconds away gives true, which shows "starts within seconds" and hides cancel. A
                // null or unparsable runAt gives false.
                val started = runCatching { OffsetDateTime.parse(open.runAt).toInstant().toEpochMilli() <= System.currentTimeMillis() + 5_000 }
                    .getOrDefault(false)
                // Running reboot, running services restart, pending-but-imminent, and scheduled
                // each get their own line. Only the scheduled case formats runAt as weekday and
                // time.
                Text(
                    if (open.status == "running")
                        if (open.kind == "reboot") "السيرفر يعيد التشغيل الآن… يرجع خلال دقيقتين تقريباً" else "جاري إعادة التشغيل الآن…"
                    else if (started) "يبدأ خلال ثوانٍ…" else "مجدولة: ${eventTime(open.runAt, "EEEE h:mm a")}",
                    fontSize = 12.5.sp,
                )
                // Cancel is offered only for a pending action whose start is more than 5 seconds
                // away, per the started check above.
                if (open.status == "pending" && !started) {
                    Text(
                        "إلغاء",
                        Modifier
                            .padding(top = 6.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .clickable(enabled = !busy) {
                                // Set before launching so a second tap cannot send a duplicate
                                // cancel while the first is in flight.
                                busy = true
                                scope.launchCatching {
                                    try {
                                        // A null id returns from the coroutine without calling the
                                        // API or setting a message. The finally block still clears
                                        // busy.
                                        admin.cancelServerAction(open.id ?: return@launchCatching)
                                        message = "تم إلغاء العملية"
                                        refresh()
                                    } catch (e: CancellationException) {
                                        throw e
                                    } catch (e: Exception) {
                                        message = "تعذّر إلغاء العملية"
                                    } finally {
                                        busy = false
                                    }
                                }
                            }
                            .padding(6.dp),
                        color = SevCritical, fontWeight = FontWeight.Bold,
                    )
                }
            }
        } else {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Services restart always preselects "now" in the dialog.
                ControlButton(
                    "إعادة تشغيل الخدمات", "الـ API والعامل · ثوانٍ",
                    color = SevNotice, modifier = Modifier.weight(1f),
                    onClick = { asking = "restart_services"; whenNow = true },
                )
                // Reboot preselects the 3 AM slot when the snapshot says a reboot is already
                // required, and "now" otherwise.
                ControlButton(
                    "إعادة تشغيل السيرفر", "الجهاز كامل · دقيقتين",
                    color = SevCritical, modifier = Modifier.weight(1f),
                    onClick = { asking = "reboot"; whenNow = actions?.rebootRequired != true },
                )
            }
        }

        // Shows the result of the last cancel or request. It stays until it is overwritten, since
        // nothing here clears it.
        message?.let { Text(it, Modifier.padding(top = 8.dp), color = brand, fontSize = 12.5.sp) }

        // سجلّ العمليات الأخيرة (المنتهية)
        val recent = actions?.actions?.filter { it.status != "pending" && it.status != "running" }?.take(4)
        // Finished actions are taken in the order the server returned them, capped at four.
        if (!recent.isNullOrEmpty()) {
            Spacer(Modifier.height(10.dp))
            Text("آخر العمليات", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f), fontSize = 12.sp)
            // Only "done" and "failed" have their own label. Every other finished status is shown
            // as cancelled.
            recent.forEach { item ->
                val (txt, col) = when (item.status) {
                    "done" -> "تمت" to AdminOk
                    "failed" -> "فشلت" to SevCritical
                    else -> "أُلغيت" to SevInfo
                }
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(item.label, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        // الوقت · من طلبها · النتيجة
                        val details = listOfNotNull(eventTime(item.finishedAt ?: item.requestedAt, "d/M h:mm a"), item.requestedBy, item.result).joinToString(" · ")
                        // The time falls back from finishedAt to requestedAt. listOfNotNull drops
                        // null parts, so a missing requester or result leaves no empty " · "
                        // segment.
                        Text(details, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f), fontSize = 11.5.sp, maxLines = 2)
                    }
                    AdminPill(txt, col)
                }
            }
        }
    }

    // حوار التأكيد
    val kind = asking
    // kind is a local copy of asking. The confirm handler resets asking to null before its
    // coroutine runs, and the request still needs the captured kind.
    if (kind != null) {
        val isReboot = kind == "reboot"
        AlertDialog(
            onDismissRequest = { asking = null },
            title = {
                Column {
                    Icon(if (isReboot) Icons.Rounded.PowerSettingsNew else Icons.Rounded.Refresh, null, Modifier.size(36.dp), tint = if (isReboot) SevCritical else SevNotice)
                    Spacer(Modifier.height(12.dp))
                    Text(if (isReboot) "إعادة تشغيل السيرفر" else "إعادة تشغيل الخدمات", fontWeight = FontWeight.ExtraBold)
                }
            },
            text = {
                Column {
                    Text(
                        if (isReboot)
                            "يتوقف التطبيق لكل المستخدمين تقريباً دقيقتين ثم يرجع تلقائياً. العمليات الجارية لحظتها قد تحتاج إعادة."
                        else
                            "يُعاد تشغيل الـ API والعامل الخلفي. انقطاع بسيط لثوانٍ، مفيد لو صار بطء أو تعليق.",
                        fontSize = 14.sp,
                        lineHeight = 21.sp,
                    )
                    // اختيار الخادم (يختفي عند خادم واحد)
                    val hosts: List<ServerHostState> = actions?.hosts ?: emptyList()
                    // The host picker appears only with two or more hosts. With one host the
                    // request falls back to that host at the request call.
                    if (hosts.size > 1) {
                        Spacer(Modifier.height(12.dp))
                        Text("السيرفر", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), fontSize = 12.sp)
                        Spacer(Modifier.height(6.dp))
                        // With nothing picked, the first host is highlighted. This matches the
                        // fallback used when sending the request, so the shown choice and the sent
                        // host agree.
                        val sel = selectedHost ?: hosts.first().host
                        Row(
                            Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            hosts.forEach { h ->
                                val selected = sel == h.host
                                // The warning mark flags each host whose own rebootRequired is
                                // true, independent of the card-level flag.
                                Text(
                                    h.host + if (h.rebootRequired) " ⚠" else "",
                                    Modifier
                                        .clip(RoundedCornerShape(50))
                                        .background(if (selected) brand else brand.copy(alpha = 0.12f))
                                        .clickable { selectedHost = h.host }
                                        .padding(horizontal = 14.dp, vertical = 8.dp),
                                    color = if (selected) Color.White else brand,
                                    fontSize = 13.sp, fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // اختيار التوقيت
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // true maps to "now" and false to "tonight" in the requestServerAction
                        // call below.
                        listOf(true to "الآن", false to "الليلة 3:00 فجراً").forEach { (opt, lbl) ->
                            val selected = whenNow == opt
                            Text(
                                lbl,
                                Modifier
                                    .clip(RoundedCornerShape(50))
                                    .background(if (selected) brand else brand.copy(alpha = 0.12f))
                                    .clickable { whenNow = opt }
                                    .padding(horizontal = 14.dp, vertical = 8.dp),
                                color = if (selected) Color.White else brand,
                                fontSize = 13.sp, fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        asking = null
                        guardPayment(
                            context,
                            { message = it },
                            title = if (isReboot) "تأكيد إعادة تشغيل السيرفر" else "تأكيد إعادة تشغيل الخدمات",
                            detail = if (whenNow) "الآن" else "الليلة 3:00",
                        ) {
                            busy = true
                            scope.launchCatching {
                                try {
                                    // The host is the picked host, else the snapshot's first host,
                                    // else null when no hosts are listed.
                                    val res = admin.requestServerAction(kind, whenNow, selectedHost ?: actions?.hosts?.firstOrNull()?.host)
                                    // A failure appends the server's message after a colon only
                                    // when that message is not blank; otherwise the generic
                                    // failure text stands alone.
                                    message = if (res.ok) "تم الجدولة"
                                              else "تعذّرت الجدولة${if (res.message.isNotBlank()) ": " + res.message else ""}"
                                    // Restarting the poll lets the newly scheduled action show up
                                    // as the open status strip almost at once.
                                    refresh()
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    message = "تعذّرت الجدولة"
                                } finally {
                                    // In finally so busy clears even when requestServerAction
                                    // throws and launchCatching handles the error.
                                    busy = false
                                }
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = if (isReboot) SevCritical else brand),
                ) {
                    Text("تأكيد")
                }
            },
            dismissButton = { TextButton(onClick = { asking = null }) { Text("تراجع") } },
        )
    }
}

// A request button of the control card: its title, a line on what it touches, tinted in [color].
@Composable
private fun ControlButton(title: String, subtitle: String, color: Color, modifier: Modifier, onClick: () -> Unit) {
    Column(modifier.clip(RoundedCornerShape(16.dp)).background(color.copy(alpha = 0.12f))
        .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 12.dp)) {
        Text(title, color = color, fontSize = 13.5.sp, fontWeight = FontWeight.ExtraBold)
        Text(subtitle, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), fontSize = 11.5.sp)
    }
}

// Runs [block] in this scope; a failed request ends the block without taking the screen down.
private fun CoroutineScope.launchCatching(block: suspend CoroutineScope.() -> Unit) =
    launch { try { block() } catch (e: CancellationException) { throw e } catch (_: Exception) { } }
