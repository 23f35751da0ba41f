/*
 * Formats byte counts and second counts as Arabic display text, picks a gauge colour from a usage
 * percentage, and turns a server snapshot plus an optional platform events summary into severity
 * and message alert pairs. The functions share no state and can be called in any order.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.LivePoint
import com.velvinor.hotspot.data.model.PlatformEventsSummary
import com.velvinor.hotspot.data.model.ServerLive
import com.velvinor.hotspot.data.model.ServerSnapshot
import com.velvinor.hotspot.ui.AuthViewModel
import java.util.Locale
import kotlinx.coroutines.delay

/** يُحوّل عدد البايتات إلى نص مقروء بوحدة مناسبة (بايت/KB/MB/GB/TB)، و"—" عند غياب القيمة. */
fun bytesText(b: Double?): String {
    if (b == null) return "—"
    val units = listOf("بايت", "KB", "MB", "GB", "TB")
    var v = b; var i = 0
    // Divides by 1024 until the value drops below 1024 or the unit reaches TB, so 1536 becomes 1.5
    // with index 1, shown as "1.5 KB".
    while (v >= 1024 && i < units.size - 1) { v /= 1024; i++ }
    // Plain bytes and values of 100 or more drop the decimal, so 150.0 MB shows as "150 MB".
    val n = if (v >= 100 || i == 0) "%.0f".format(java.util.Locale.US, v)
            else "%.1f".format(java.util.Locale.US, v)
    // الأرقام والوحدة معًا ضمن عزل دوران إنجليزي: يُعرضان LTR داخل العربية.
    return "\u2066${n} ${units[i]}\u2069"
}

fun durationAr(seconds: Long): String {
    // Integer division splits the total, so 90061 seconds gives 1 day, 1 hour and 1 minute, shown
    // as days and hours only. Negative input falls through to the minutes branch.
    val d = seconds / 86400; val h = (seconds % 86400) / 3600; val m = (seconds % 3600) / 60
    return when {
        d > 0 -> "$d يوم و$h ساعة"
        h > 0 -> "$h ساعة و$m دقيقة"
        else -> "$m دقيقة"
    }
}

/** لون المؤشر حسب النسبة: معلومات عند غياب القيمة، تحذير من 75%، حرج من 90%. */
internal fun gaugeTone(pct: Double?): Color = when {
    pct == null -> SevInfo
    // The 90 check comes before 75, so 95 is critical and not warning.
    pct >= 90 -> SevCritical
    pct >= 75 -> SevWarning
    else -> AdminOk
}

/** تنبيهات تُستخلص من اللقطة على شكل أزواج (المستوى، النص). تحذير من 75/80% وحرج من 90/92%
 *  لموارد الخادم. */
fun serverAlerts(s: ServerSnapshot, ev: PlatformEventsSummary?): List<Pair<String, String>> {
    // Alerts are added in a fixed order. The stable sort at the end keeps that order within each
    // severity.
    val out = mutableListOf<Pair<String, String>>()
    // Stays null when the total is not positive, which avoids dividing by zero.
    val memPct = if (s.host.memTotal > 0) 100 * (1 - s.host.memAvailable / s.host.memTotal) else null
    // A missing free value counts as zero, so the disk reads as 100% used.
    val diskPct = s.host.diskTotal?.takeIf { it > 0 }?.let { t -> 100.0 * (1 - (s.host.diskFree ?: 0.0) / t) }
    s.watchdog?.let { wd ->
        if (!wd.apiOk) out += "critical" to "الحارس: الواجهة البرمجية لا تستجيب"
        if (!wd.publicOk) out += "critical" to "الحارس: الموقع لا يصل من الإنترنت"
        if (!wd.containersOk) out += "critical" to "الحارس: حاوية متوقفة" + (wd.detail?.let { " — $it" } ?: "")
        if (!wd.netOk) out += "warning" to "الحارس: مشكلة في شبكة الخادم"
    }
    // The else-if chain yields at most one alert per resource.
    s.host.cpuPercent?.let { c ->
        if (c >= 90) out += "critical" to "المعالج مضغوط جداً (${c.toInt()}%)"
        else if (c >= 75) out += "warning" to "المعالج مرتفع (${c.toInt()}%)"
    }
    memPct?.let { m ->
        if (m >= 92) out += "critical" to "الذاكرة شبه ممتلئة (${m.toInt()}%)"
        else if (m >= 80) out += "warning" to "الذاكرة مرتفعة (${m.toInt()}%)"
    }
    diskPct?.let { d ->
        if (d >= 90) out += "critical" to "القرص شبه ممتلئ (${d.toInt()}%)"
        else if (d >= 80) out += "warning" to "القرص يقترب من الامتلاء (${d.toInt()}%)"
    }
    // الحمل نسبةً إلى عدد الأنوية: تحذير عند تجاوز 1.5× الأنوية.
    if (s.host.cpuCores > 0 && (s.host.load.firstOrNull() ?: 0.0) > s.host.cpuCores * 1.5)
        out += "warning" to "الحمل أعلى من طاقة المعالج (${s.host.load.first()})"
    // The check for requests above zero guards the division. For example, 3 errors in 100 requests
    // is 3%, which is at least 2, so a warning is raised.
    if (s.traffic.requests1h > 0 && s.traffic.errors1h * 100 / s.traffic.requests1h >= 2)
        out += "warning" to "أخطاء خادم كثيرة: ${s.traffic.errors1h} خلال ساعة"
    val longQ = s.database.longestQuerySeconds ?: 0.0
    if (longQ >= 30) out += "warning" to "استعلام قاعدة بيانات عالق منذ ${longQ.toInt()} ثانية"
    // A null Redis section is reported as not responding.
    if (s.redis == null) out += "critical" to "Redis لا يستجيب"
    if (ev != null) {
        val sev = ev.severity
        if (sev.critical > 0) out += "critical" to "${sev.critical} حدث أمني خطير خلال 24 ساعة"
        if (ev.failedLogins >= 20) out += "warning" to "${ev.failedLogins} محاولة دخول فاشلة خلال 24 ساعة"
    }
    // الحرجة أولًا يليها التحذير
    return out.sortedWith(compareBy { if (it.first == "critical") 0 else 1 })
}

/*
 * Renders a live server-health screen for admins, fed by two endless polling loops that call
 * viewModel.platformAdmin and write into remembered state holders, which the layout reads so each
 * result triggers a redraw. One loop fetches the full snapshot every 10 seconds, plus the events
 * summary on every third pass. The other pulls incremental live samples every 2 seconds into a
 * rolling list of up to 150 points. The layout shows a placeholder until the first snapshot
 * arrives. It then draws a severity-toned header from serverAlerts, three usage rings, the live
 * panel and the control card, followed by detail cards for host, API, database, Redis, watchdog,
 * 24-hour series and security; the security rows call onOpenLog with an IP or null.
 */
/* ═══ شاشة صحة الخادم الكاملة ═══ */

@Composable
fun AdminServerView(viewModel: AuthViewModel, brand: Color, onOpenLog: (String?) -> Unit) {
    val api = viewModel.platformAdmin
    // Stays null only until the first successful server() call. A later failure never clears it,
    // so the last good snapshot stays on screen while error drives the offline pill.
    val snap = remember { mutableStateOf<ServerSnapshot?>(null) }
    val ev = remember { mutableStateOf<PlatformEventsSummary?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // العداد الحي — عيّنات لحظية تُجلب بطلب منفصل كل ثانيتين.
    val livePts = remember { mutableStateOf<List<LivePoint>>(emptyList()) }
    // Keeps the latest live response even when it carried no new points, so LivePanel still gets
    // fresh metadata.
    val liveInfo = remember { mutableStateOf<ServerLive?>(null) }
    // Keyed on Unit, so the effect starts once when the screen enters composition. Cancellation
    // when it leaves surfaces through delay and ends the loop.
    LaunchedEffect(Unit) {
        var tick = 0
        while (true) {
            // error is cleared only by a successful snapshot read and set by a failed one, so it
            // always reflects the most recent attempt.
            runCatching { snap.value = api.server(); error.value = null }
                .onFailure { error.value = err(it, "تعذر قراءة حالة الخادم.") }
            // ملخص الأحداث يُجلب في كل ثالث دورة فقط.
            if (tick % 3 == 0) ev.value = runCatching { api.eventsSummary() }.getOrNull() ?: ev.value
            // tick is checked before it is incremented, so passes 0, 3, 6 and so on fetch the
            // summary, about every 30 seconds. A failed or null fetch falls back to the previous
            // summary through the elvis.
            tick++
            delay(10_000)
        }
    }
    LaunchedEffect(Unit) {
        while (true) {
            runCatching {
                // Sends the timestamp of the newest held point so the server can return only newer
                // samples. On the first call the list is empty and since is null.
                val since = livePts.value.lastOrNull()?.t
                val l = api.serverLive(since)
                liveInfo.value = l
                // Appends and then trims to the newest 150 samples. For example, 140 held plus 20
                // new gives 160, and the oldest 10 are dropped. Failures are swallowed and the
                // previous values stay.
                if (l.points.isNotEmpty()) livePts.value = (livePts.value + l.points).takeLast(150)
            }
            delay(2000)
        }
    }
    // Copied into a local so the null check below smart-casts for the rest of the layout.
    val s = snap.value
    Column(Modifier.fillMaxWidth()) {
        if (s == null) {
            // Before any snapshot exists, shows the error in the critical colour, or a dimmed
            // loading message.
            Text(error.value ?: "جاري قراءة الخادم…", modifier = Modifier.padding(20.dp),
                color = if (error.value != null) SevCritical else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
        } else {
            val h = s.host
            val lp = livePts.value.lastOrNull()
            // Prefers the latest live sample. Otherwise it derives the value from the snapshot,
            // e.g. total 8e9 and available 2e9 give 100*(1-0.25)=75. A zero total yields null
            // instead of dividing by zero.
            val memPct = lp?.memUsedPct ?: h.memTotal.takeIf { it > 0 }?.let { 100 * (1 - h.memAvailable / it) }
            val cpuPct = lp?.cpu ?: h.cpuPercent
            // Disk usage comes only from the snapshot. A missing diskFree counts as 0, so the ring
            // reads 100%.
            val diskPct = h.diskTotal?.takeIf { it > 0 }?.let { 100 * (1 - (h.diskFree ?: 0.0) / it) }

            // صورة الحال الصحية — بطاقة لونية + سطر أسباب.
            val alerts = serverAlerts(s, ev.value)
            // Only the first alert's severity sets the header, so its tone depends on the order
            // serverAlerts returns. No alerts, or an unrecognised severity, falls to AdminOk.
            val worst = alerts.firstOrNull()?.first
            val tone = when (worst) { "critical" -> SevCritical; "warning" -> SevWarning; else -> AdminOk }
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp))
                    .background(Brush.linearGradient(listOf(tone.copy(alpha = 0.20f), tone.copy(alpha = 0.06f))))
                    .border(1.dp, tone.copy(alpha = 0.35f), RoundedCornerShape(20.dp)).padding(16.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The check icon appears only when the alert list is empty. Any alert at all
                    // shows the warning icon.
                    Icon(
                        if (worst == null) Icons.Rounded.CheckCircle else Icons.Rounded.Warning, null,
                        Modifier.size(26.dp), tint = tone
                    )
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            when (worst) {
                                "critical" -> "يحتاج تدخلاً الآن"
                                "warning" -> "يعمل مع ملاحظات"
                                else -> "الخادم يعمل بشكل سليم"
                            },
                            color = tone, fontSize = 17.sp, fontWeight = FontWeight.Black
                        )
                        Text("يعمل منذ ${durationAr(h.uptimeSeconds)} · مباشر كل ثانيتين", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), fontSize = 12.sp)
                    }
                    // Shown when the newest snapshot fetch failed while an older snapshot is still
                    // displayed.
                    if (error.value != null) AdminPill("غير متصل", SevCritical)
                }
                // Each alert is a (severity, text) pair, with its dot coloured by evSeverityColor.
                alerts.forEach { (sev, text) ->
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(8.dp).clip(androidx.compose.foundation.shape.CircleShape).background(evSeverityColor(sev)))
                        Spacer(Modifier.width(8.dp))
                        Text(text, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }

            // ثلاث حلقات: المعالج والذاكرة والقرص.
            Spacer(Modifier.height(14.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The rings may receive null percentages. Equal weights split the row into thirds.
                Ring("المعالج", cpuPct, "${h.cpuCores} أنوية", Modifier.weight(1f))
                // Used memory is total minus available, the same basis as the snapshot fallback
                // for memPct.
                Ring("الذاكرة", memPct, "${bytesText(h.memTotal - h.memAvailable)} من ${bytesText(h.memTotal)}", Modifier.weight(1f))
                Ring("القرص", diskPct, "متبقٍ ${bytesText(h.diskFree)}", Modifier.weight(1f))
            }

            // العداد الحي — يُحدَّث كل ثانيتين.
            Spacer(Modifier.height(14.dp))
            LivePanel(livePts.value, liveInfo.value, brand)

            ServerControlCard(viewModel, brand)
            // ── التفاصيل ──
            SrvCard("الجهاز") {
                KV("اسم الخادم", h.hostname ?: "—")
                KV("النظام", h.platform ?: "—")
                KV("المعالج", h.cpuModel?.trim() ?: "—")
                // Locale.US keeps ASCII digits and a dot decimal separator whatever the device
                // locale.
                KV("الحمل (1/5/15 د)", h.load.joinToString(" · ") { "%.2f".format(Locale.US, it) })
                KV("مدة التشغيل", durationAr(h.uptimeSeconds))
            }
            SrvCard("المنصة (API)") {
                val p = s.panel
                // A null panel section is shown as not responding.
                if (p == null) {
                    KV("الحالة", "لا يستجيب", SevCritical)
                } else {
                    KV("العمليات لهذا المورد", p.procs.toString())
                    KV("الذاكرة المستهلكة", bytesText(p.rss.toDouble()))
                    p.cpu?.let { KV("المعالج", "%.1f%%".format(it)) }
                }
            }
            val db = s.database
            SrvCard("قاعدة البيانات") {
                KV("الحجم", bytesText(db.sizeBytes))
                KV("الاتصالات", "${db.connections ?: "—"} (نشطة ${db.activeQueries ?: 0})")
                // A running query of 30 seconds or more gets the warning colour, and null counts
                // as 0.
                KV("أطول استعلام جارٍ", db.longestQuerySeconds?.let { "$it ث" } ?: "—",
                    if ((db.longestQuerySeconds ?: 0.0) >= 30.0) SevWarning else null)
                if (db.tables.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Text("أكبر الجداول", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f), fontSize = 12.sp)
                    // أشرطة نسبية للحجم — أكبر جدول عرض كامل.
                    val max = db.tables.maxOf { it.bytes }.coerceAtLeast(1.0)
                    db.tables.forEach { t ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(t.name, modifier = Modifier.width(130.dp), fontSize = 12.sp, maxLines = 1)
                            Box(
                                Modifier.weight(1f).height(8.dp).clip(RoundedCornerShape(4.dp))
                                    .background(brand.copy(alpha = 0.12f))
                            ) {
                                // The inner box fills the fraction t.bytes / max of its track.
                                Box(
                                    Modifier.fillMaxWidth((t.bytes / max).toFloat()).height(8.dp)
                                        .clip(RoundedCornerShape(4.dp)).background(brand)
                                )
                            }
                            Spacer(Modifier.width(8.dp))
                            Text(bytesText(t.bytes), fontSize = 11.5.sp)
                        }
                    }
                }
            }
            val rd = s.redis
            SrvCard("Redis") {
                // A null Redis section is reported as not responding in the critical colour.
                if (rd == null) KV("الحالة", "لا يستجيب", SevCritical)
                else {
                    KV("الإصدار", rd.version ?: "—")
                    KV("الذاكرة", bytesText(rd.memoryUsed))
                    KV("العملاء", rd.clients.toString())
                    KV("المفاتيح", rd.keys?.toString() ?: "—")
                    KV("يعمل منذ", durationAr(rd.uptimeSeconds))
                }
            }
            // The card appears only when the snapshot has watchdog data. Network trouble is shown
            // as a warning, while the other checks show critical.
            s.watchdog?.let { w ->
                SrvCard("الحارس (يفحص كل 5 دقائق)") {
                    KV("آخر فحص", eventTime(w.at, "d/M HH:mm"))
                    KV("الواجهة البرمجية", if (w.apiOk) "سليمة" else "متوقفة",
                        if (w.apiOk) AdminOk else SevCritical)
                    KV("الوصول من الإنترنت", if (w.publicOk) "سليم" else "منقطع",
                        if (w.publicOk) AdminOk else SevCritical)
                    KV("الحاويات", if (w.containersOk) "كلها تعمل" else "يوجد توقف",
                        if (w.containersOk) AdminOk else SevCritical)
                    KV("الشبكة", if (w.netOk) "سليمة" else "مشكلة",
                        if (w.netOk) AdminOk else SevWarning)
                }
            }

            // رسوم آخر 24 ساعة.
            if (s.series.size >= 2) SrvCard("آخر 24 ساعة") {
                // The card is built only when there are at least two series points, so each chart
                // has something to connect.
                val ser = s.series
                SeriesChart("الذاكرة المستخدمة %", ser) { it.memUsedPct?.toFloat() }
                Spacer(Modifier.height(10.dp))
                SeriesChart("القرص %", ser) { it.diskPct?.toFloat() }
                Spacer(Modifier.height(10.dp))
                SeriesChart("الحمل", ser, null) { it.load1?.toFloat() }
                // Counts series entries whose ok flag is false. The notice appears only when that
                // count is positive.
                val downs = ser.count { !it.ok }
                if (downs > 0) Text("سُجل توقف في $downs فحص خلال اليوم",
                    modifier = Modifier.padding(top = 6.dp), color = SevCritical, fontSize = 12.sp)
            }

            // نظرة الأمان من أحداث المنصة — مع روابط للسجل.
            ev.value?.let { e ->
                SrvCard("الأمان (24 ساعة)") {
                    KV("أحداث خطيرة", e.severity.critical.toString(),
                        if (e.severity.critical > 0) SevCritical else null)
                    KV("تحذيرات", e.severity.warning.toString(),
                        if (e.severity.warning > 0) SevWarning else null)
                    KV("محاولات دخول فاشلة", e.failedLogins.toString())
                    if (e.topIps.isNotEmpty()) {
                        Spacer(Modifier.height(6.dp))
                        Text("أكثر العناوين نشاطاً مريباً", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f), fontSize = 12.sp)
                        // Lists at most six addresses. Tapping a row passes that row's ip, which
                        // may be null, to onOpenLog.
                        e.topIps.take(6).forEach { t ->
                            Row(
                                Modifier.fillMaxWidth().clickable { onOpenLog(t.ip) }.padding(vertical = 5.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // U+2066 and U+2069 are the Unicode left-to-right isolate and its
                                // pop, so the address keeps its order inside right-to-left text.
                                Text("\u2066${t.ip ?: "—"}\u2069", modifier = Modifier.weight(1f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                Text("${t.count}", color = SevWarning, fontSize = 13.sp, fontWeight = FontWeight.Black)
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // Passing null asks onOpenLog for the log without an address filter.
                    Text("فتح السجل المباشر ←", modifier = Modifier.clickable { onOpenLog(null) }.padding(vertical = 4.dp),
                        color = brand, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
