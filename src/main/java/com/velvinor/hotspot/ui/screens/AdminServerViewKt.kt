/*
 * Formats byte counts and second counts as Arabic display text, picks a gauge colour from a usage
 * percentage, and turns a server snapshot plus an optional platform events summary into severity
 * and message alert pairs. The functions share no state and can be called in any order.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.ui.graphics.Color
import com.velvinor.hotspot.data.model.PlatformEventsSummary
import com.velvinor.hotspot.data.model.ServerSnapshot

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
private fun gaugeTone(pct: Double?): Color = when {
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
