/*
 * Renders a live server-status card from a list of sampled points and optional interface info. The
 * newest sample supplies the headline numbers for download, upload, CPU, requests, disk and load.
 * The whole list feeds the sparklines and the peak line. For charts, missing sample fields become
 * zero. For headline text they become a dash or are passed as null to the formatters. Sections are
 * stacked in fixed order inside one SrvCard, separated by spacers.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.LivePoint
import com.velvinor.hotspot.data.model.ServerLive
import java.util.Locale

@Composable
private fun LivePanel(points: List<LivePoint>, info: ServerLive?, brand: androidx.compose.ui.graphics.Color) {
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
