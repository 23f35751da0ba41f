/*
 * Renders an admin screen of platform health from AuthUiState.platformHealth and asks
 * AuthViewModel.loadHealth for fresh data on entry and then every 30 seconds. A banner chooses one
 * of three states. It is good only when a snapshot exists, is no older than FRESH_SECONDS and
 * passes all four checks. It is a warning when the snapshot is missing or stale, and bad
 * otherwise. Check tiles and resource meters appear only when a snapshot exists, while the
 * last-hour figures and the incident list always render. CheckTile, Meter and Figure draw the
 * repeated cards, and ago and clock format ages and timestamps.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Api
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.PlatformAdminTab
import com.velvinor.hotspot.ui.components.LoadingPane
import kotlinx.coroutines.delay
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// مراقبة المنصة. القراءة القديمة أو الغائبة = مجهول
// ("لا توجد قراءة حديثة" أصفر، مو أخضر).

private val HGood = Color(0xFF1FA35C) // emerald
/**
 * Red tone for failed checks, a nonzero server error count, meters at or above badAt and "gap"
 * incidents.
 */
private val HBad = Color(0xFFE5484D)
/**
 * Amber tone for a stale or missing reading, for counters past their thresholds and for non-gap
 * incidents.
 */
private val HWarn = Color(0xFFF59E0B)

// نافذة حداثة آخر فحص (15 دقيقة) — فوقها القراءة قديمة = مجهول.
private const val FRESH_SECONDS = 900L

/**
 * Truncates by integer division into the largest fitting unit, so 3599 gives 59 minutes, 3600
 * gives 1 hour and 90000 gives 1 day. Null gives a dash, and a negative value falls into the
 * seconds branch.
 */
private fun ago(seconds: Long?): String = when {
    seconds == null -> "—"
    seconds < 60 -> "قبل $seconds ثانية"
    seconds < 3600 -> "قبل ${seconds / 60} دقيقة"
    seconds < 86400 -> "قبل ${seconds / 3600} ساعة"
    else -> "قبل ${seconds / 86400} يوم"
}

// وقت محلي مختصر لصف حادثة: "22 يوليو 11:00" — بأرقام لاتينية.
private val clockFormatter = DateTimeFormatter.ofPattern("d MMM HH:mm", Locale.forLanguageTag("ar-u-nu-latn"))
/**
 * Parses an ISO-8601 timestamp with offset, moves it to the device zone and formats it. If parsing
 * fails for any reason, the raw input string is shown instead of throwing.
 */
private fun clock(iso: String): String = runCatching {
    OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()).format(clockFormatter)
}.getOrDefault(iso)

/**
 * Emits its sections as siblings with no wrapping container, so the caller's layout decides how
 * they stack.
 */
@Composable
fun AdminHealthView(state: AuthUiState, viewModel: AuthViewModel) {
    // تحديث حيّ: يحمّل عند الدخول + كل 30 ثانية.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) starts once when the screen enters composition. Its coroutine is
        // cancelled when the screen leaves, and delay is where that cancellation ends this endless
        // loop.
        while (true) { viewModel.loadHealth(); delay(30000) }
    }

    // A null payload means nothing has been loaded yet. It shows a spinner while loading and an
    // empty-state text otherwise.
    val ph = state.platformHealth
    if (ph == null) {
        if (state.healthLoading) LoadingPane("جارٍ فحص المنصة…", minHeight = 160)
        else Text(
            "لا توجد بيانات بعد.",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            fontSize = 14.sp,
        )
        // The early return keeps every section below from rendering without data.
        return
    }
    val snapshot = ph.snapshot
    // A missing age counts as Long.MAX_VALUE, so it is always stale. The comparison is strict, so
    // an age of 900 seconds is still fresh and 901 is stale.
    val stale = snapshot == null || (snapshot.ageSeconds ?: Long.MAX_VALUE) > FRESH_SECONDS
    val allOk = snapshot != null && !stale && snapshot.apiOk && snapshot.publicOk && snapshot.containersOk && snapshot.netOk
    // Order matters here. Because stale is tested before failures, a stale snapshot whose checks
    // failed shows amber, not red.
    val accent = if (allOk) HGood else if (stale) HWarn else HBad

    // إعلان الحالة
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Brush.linearGradient(listOf(accent, accent.copy(alpha = 0.78f))))
            .padding(18.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only the all-OK state gets the check icon. The stale and failing states share the
            // error icon.
            Icon(
                if (allOk) Icons.Rounded.CheckCircle else Icons.Rounded.ErrorOutline,
                contentDescription = null, tint = Color.White, modifier = Modifier.size(30.dp),
            )
            Spacer(Modifier.width(10.dp))
            // The weight lets the title column take the free width, which pushes the refresh
            // button to the row's end.
            Column(Modifier.weight(1f)) {
                Text(
                    if (allOk) "المنصة تعمل بشكل سليم"
                    else if (stale) "لا توجد قراءة حديثة" else "في مشكلة الآن",
                    color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold,
                )
                // With no snapshot, ago receives null and the line shows a dash.
                Text(
                    "آخر فحص ${ago(snapshot?.ageSeconds)}",
                    color = Color.White.copy(alpha = 0.85f), fontSize = 12.5.sp,
                )
            }
            // تحديث يدوي (مؤشر دوّار أثناء التحميل).
            Box(
                modifier = Modifier.size(38.dp).clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.2f))
                    .clickable { viewModel.loadHealth() },
                contentAlignment = Alignment.Center,
            ) {
                // While healthLoading is true a spinner replaces the refresh icon. The box stays
                // clickable, so tapping calls loadHealth again.
                if (state.healthLoading) CircularProgressIndicator(
                    modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp,
                ) else Icon(Icons.Rounded.Refresh, contentDescription = "تحديث", tint = Color.White)
            }
        }
        // نسبة الجاهزية خلال آخر 24 ساعة.
        ph.uptime24h?.let { pct ->
            Spacer(Modifier.height(14.dp))
            // The value is wrapped in Unicode left-to-right isolate marks, so the number and
            // percent sign keep their order inside right-to-left text. The same is done for load,
            // percentages, milliseconds and minutes below.
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    "⁦$pct%⁩", color = Color.White,
                    fontSize = 30.sp, fontWeight = FontWeight.ExtraBold,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "جاهزية آخر 24 ساعة",
                    color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp,
                    modifier = Modifier.padding(bottom = 6.dp),
                )
            }
        }
        // شريط آخر 4 ساعات، شريحة لكل 5 دقائق.
        if (ph.recent.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            // Each entry in recent gets equal weight, so the bar splits the full width among
            // however many points arrive. The caption's four-hour, five-minute wording is fixed
            // text and does not depend on the count.
            Row(
                modifier = Modifier.fillMaxWidth().height(20.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A passing slot is drawn near-white and a failing one dark red, so both stand out
                // on the accent gradient.
                ph.recent.forEach { p ->
                    Box(
                        modifier = Modifier.weight(1f).fillMaxHeight()
                            .clip(RoundedCornerShape(3.dp))
                            .background(
                                if (p.ok) Color.White.copy(alpha = 0.85f)
                                else Color(0xFF7F1D1D)
                            ),
                    )
                }
            }
            Text(
                "آخر 4 ساعات · كل شريحة 5 دقائق",
                color = Color.White.copy(alpha = 0.75f), fontSize = 11.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        // Strips leading and trailing semicolons, spaces and newlines, so "disk full; \n" shows as
        // "disk full".
        val detail = snapshot?.detail?.trim(';', ' ', '\n')
        // The detail appears for both the stale and the failing state, and is hidden only when
        // everything is OK.
        if (!detail.isNullOrBlank() && !allOk) {
            Spacer(Modifier.height(8.dp))
            Text(
                detail, color = Color.White, fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }

    // الفحوصات التفصيلية (من آخر قراءة)
    if (snapshot != null) {
        // The detail sections read fields of snapshot, so they appear only when a snapshot exists.
        Spacer(Modifier.height(18.dp)); AdminBlockTitle("الفحوصات")
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The four checks form a two-by-two grid. Equal weights give each tile half of its
            // row.
            CheckTile(Icons.Rounded.Api, "واجهة التطبيق", snapshot.apiOk, Modifier.weight(1f))
            CheckTile(Icons.Rounded.Language, "الدومين العام", snapshot.publicOk, Modifier.weight(1f))
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            CheckTile(Icons.Rounded.Inventory2, "الحاويات", snapshot.containersOk, Modifier.weight(1f))
            CheckTile(Icons.Rounded.Dns, "الإنترنت و DNS", snapshot.netOk, Modifier.weight(1f))
        }

        // الموارد
        Spacer(Modifier.height(18.dp)); AdminBlockTitle("موارد السيرفر")
        Spacer(Modifier.height(10.dp))
        AdminSurface {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Disk uses inclusive thresholds, so 75 turns amber and 90 turns red.
                snapshot.diskPct?.let { Meter("القرص المستخدم", it, warnAt = 75, badAt = 90) }
                // The source field is available memory, so it is inverted to used memory. For
                // example, 30 percent available shows as 70 percent used, which is below warnAt 80
                // and therefore green.
                snapshot.memAvailPct?.let { Meter("الذاكرة المستخدمة", 100 - it, warnAt = 80, badAt = 92) }
                // The one-minute load only turns amber above 4.0 and never red. A value of exactly
                // 4.0 stays green.
                snapshot.load1?.let { load ->
                    Row(verticalAlignment = Alignment.Top) {
                        Text("الحمل (دقيقة)", modifier = Modifier.weight(1f), fontSize = 13.5.sp)
                        Text(
                            "⁦$load⁩",
                            color = if (load > 4.0) HWarn else HGood,
                            fontSize = 13.5.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }

    // نشاط المنصة خلال آخر ساعة.
    val live = ph.live
    // The last-hour block comes from ph.live and renders even when there is no snapshot.
    Spacer(Modifier.height(18.dp)); AdminBlockTitle("آخر ساعة")
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Figure("طلبات مهمة", live.events1h.toString(), null, Modifier.weight(1f))
        // The server-error card is the only clickable figure. Tapping it switches the admin tab to
        // Activity, and it stays green at zero.
        Figure(
            "أخطاء سيرفر", live.errors1h.toString(),
            if (live.errors1h > 0) HBad else HGood,
            Modifier.weight(1f),
            onClick = { viewModel.selectPlatformTab(PlatformAdminTab.Activity) },
        )
        // The thresholds are strict. 20 denials stay neutral and 21 turn amber, and failed logins
        // below follow the same rule above 10.
        Figure("مرفوضة", live.denied1h.toString(), if (live.denied1h > 20) HWarn else null, Modifier.weight(1f))
    }
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Figure(
            "دخول فاشل", live.failedLogins1h.toString(),
            if (live.failedLogins1h > 10) HWarn else null, Modifier.weight(1f),
        )
        Figure("نشطون 24س", live.activeUsers24h.toString(), null, Modifier.weight(1f))
        // زمن استجابة قاعدة البيانات؛ تحذير فوق 200ms.
        Figure(
            "القاعدة", if (live.dbMs == null) "—" else "⁦${live.dbMs}ms⁩",
            if ((live.dbMs ?: 0) > 200) HWarn else null, Modifier.weight(1f),
        )
    }

    // الانقطاعات المسجّلة خلال آخر 7 أيام.
    Spacer(Modifier.height(18.dp)); AdminBlockTitle("انقطاعات آخر 7 أيام")
    Spacer(Modifier.height(10.dp))
    // With no incidents, a green success card replaces the list.
    if (ph.incidents.isEmpty()) {
        AdminSurface {
            Column(
                Modifier.padding(22.dp).fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    Icons.Rounded.CheckCircle, contentDescription = null,
                    tint = HGood, modifier = Modifier.size(30.dp),
                )
                Spacer(Modifier.height(8.dp))
                Text("لا توجد انقطاعات مسجّلة", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(
                    "النظام حاضر: كل فحوصاته نجحت",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), fontSize = 12.sp,
                )
            }
        }
    } else ph.incidents.forEach { inc ->
        val tone = if (inc.kind == "gap") HBad else HWarn
        // An incident of kind "gap" is red and labelled as the server not responding. Any other
        // kind is amber and labelled as a failed check.
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(10.dp).clip(CircleShape).background(tone))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    if (inc.kind == "gap") "السيرفر لم يرد" else "فشل أحد الفحوصات",
                    fontSize = 14.sp, fontWeight = FontWeight.Bold,
                )
                // Both ends go through clock, so an unparsable timestamp appears raw in this
                // range.
                Text(
                    "${clock(inc.from)} ← ${clock(inc.to)}",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), fontSize = 12.sp,
                )
            }
            // The duration is shown as supplied in minutes, not computed from from and to.
            Text(
                "⁦${inc.minutes}⁩ د", color = tone,
                fontSize = 14.sp, fontWeight = FontWeight.ExtraBold,
            )
        }
    }
}

/**
 * One tint drives the tile's background at 9 percent alpha, its icon and its status text, so the
 * whole tile flips together.
 */
@Composable
private fun CheckTile(icon: ImageVector, title: String, ok: Boolean, modifier: Modifier) {
    val tint = if (ok) HGood else HBad
    Row(
        modifier = modifier.clip(RoundedCornerShape(18.dp))
            .background(tint.copy(alpha = 0.09f))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // The title is limited to one line so tiles sharing a row keep matching heights.
            Text(title, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(
                if (ok) "سليم" else "لا يعمل",
                color = tint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * The bad threshold is checked first, so a value at or above badAt is red even though it also
 * passes warnAt.
 */
@Composable
private fun Meter(label: String, percent: Int, warnAt: Int, badAt: Int) {
    val color = when {
        percent >= badAt -> HBad
        percent >= warnAt -> HWarn
        else -> HGood
    }
    Column {
        Row(verticalAlignment = Alignment.Top) {
            Text(label, modifier = Modifier.weight(1f), fontSize = 13.5.sp)
            Text("⁦$percent%⁩", color = color, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(6.dp))
        Box(
            modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(50))
                .background(color.copy(alpha = 0.14f)),
            contentAlignment = Alignment.TopStart,
        ) {
            // Only the fill fraction is clamped to 0 to 100, while the label shows the raw value.
            // For example, 120 draws a full bar labelled 120 percent, and a negative value draws
            // an empty bar.
            Box(
                modifier = Modifier.fillMaxWidth(percent.coerceIn(0, 100) / 100f)
                    .height(8.dp).clip(RoundedCornerShape(50)).background(color),
            )
        }
    }
}

// بطاقة رقم مع عنوان؛ قابلة للنقر عند تمرير onClick.
@Composable
private fun Figure(label: String, value: String, tone: Color?, modifier: Modifier, onClick: (() -> Unit)? = null) {
    // A null tone gives the surface background and the onSurface text colour. The clickable
    // modifier is added only when onClick is given, and because it comes before the padding, the
    // whole card including the padding responds to taps.
    Column(
        modifier = modifier.clip(RoundedCornerShape(18.dp))
            .background(tone?.copy(alpha = 0.10f) ?: MaterialTheme.colorScheme.surface)
            .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
            .padding(12.dp),
    ) {
        Text(
            value,
            color = tone ?: MaterialTheme.colorScheme.onSurface,
            fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1,
        )
        Text(
            label, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
            fontSize = 11.5.sp, maxLines = 1,
        )
    }
}
