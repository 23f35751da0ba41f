/*
 * Shows a small floating button that opens a scrollable dialog listing the monitor's current
 * diagnostics snapshot under titled sections. The snapshot is collected from
 * PortalMonitorDiagnostics.state with lifecycle awareness, so the dialog redraws each time a new
 * snapshot arrives while it is open. Section draws the headings and Line draws the label/value
 * rows. The private as*Text helpers turn raw byte counts, seconds, timestamps and kind strings
 * into display text, using a dash when a value is absent. The two username parameters come from
 * the caller, not from the diagnostics state.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velvinor.hotspot.monitor.PortalMonitorDiagnostics
import com.velvinor.hotspot.monitor.PortalValueKind
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * زر تشخيص عائم يفتح نافذة تعرض كل ما تلتقطه [PortalMonitorDiagnostics] دفعة واحدة:
 * الجلسة، آخر قراءة، القيم المختارة، كل الحقول المقروءة، والإرسال إلى الخادم.
 */
@Composable
fun PortalDiagnosticsOverlay(
    modifier: Modifier = Modifier,
    capturedUsername: String? = null,
    linkedCardUsername: String? = null
) {
    // The state is collected before the early return, so the subscription follows the composable's
    // lifecycle whether or not the dialog is open.
    val diagnostics by PortalMonitorDiagnostics.state.collectAsStateWithLifecycle()
    // Both the dismiss callback and the close button set this flag back to false. Because it is
    // plain remembered state, it resets to closed if the overlay leaves composition.
    var open by remember { mutableStateOf(false) }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        SmallFloatingActionButton(
            onClick = { open = true },
            containerColor = MaterialTheme.colorScheme.secondaryContainer
        ) { Text("🔎") }
    }

    // Returning here keeps the button on screen but skips composing the dialog at all while it is
    // closed.
    if (!open) return

    AlertDialog(
        onDismissRequest = { open = false },
        confirmButton = { TextButton(onClick = { open = false }) { Text("إغلاق") } },
        title = { Text("تشخيص عمل التطبيق") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 560.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Section("الجلسة")
                Line("الحالة", diagnostics.monitorState)
                Line("صفحة الحالة", diagnostics.statusUrl ?: "لم تُلتقط بعد")
                Line("اسم المستخدم من الصفحة", capturedUsername ?: "لم يُلتقط")
                Line("الكرت المربوط", linkedCardUsername ?: "غير مربوط")
                Line("معرّف الكرت", diagnostics.cardId ?: "غير مربوط")
                // An empty cookie list is shown as an explanatory note instead of an empty value.
                Line("الكوكيز", if (diagnostics.cookieNames.isEmpty()) "بدون (البوابة تتعرف بالـIP)" else diagnostics.cookieNames.joinToString(", "))

                Divider()
                Section("آخر قراءة")
                Line("الوقت", asClockText(diagnostics.lastPollAtMillis))
                // The nullable Boolean maps to three states, with null meaning no poll result has
                // been recorded yet.
                Line("النتيجة", when (diagnostics.lastPollOk) { true -> "وصلت الصفحة"; false -> "لم تصل"; null -> "لم تبدأ" })
                Line("نوع الصفحة", asPageKindText(diagnostics.pageKind))
                Line("مصدر الأرقام", asSourceText(diagnostics.source))
                Line("عدد القراءات", diagnostics.pollCount.toString())
                diagnostics.lastError?.let { Line("الخطأ", it) }

                Divider()
                Section("القيم المختارة")
                Line("البيانات المتبقية", asBytesText(diagnostics.dataRemainingBytes))
                Line("البيانات المستهلكة", asBytesText(diagnostics.dataUsedBytes))
                Line("الوقت المتبقي", asDurationText(diagnostics.timeRemainingSeconds))

                Divider()
                Section("كل الحقول المقروءة من الصفحة (${diagnostics.fields.size})")
                if (diagnostics.fields.isEmpty()) {
                    // An empty label relies on Line hiding blank labels, so the message fills the
                    // row alone.
                    Line("", "لم يُقرأ أي حقل قابل للقياس من هذه الصفحة")
                } else {
                    for (field in diagnostics.fields) {
                        // Used as an expression with no else branch, this when must cover every
                        // PortalValueKind. Adding a kind therefore stops compilation until a
                        // branch is written here.
                        val value = when (field.kind) {
                            PortalValueKind.BYTES -> asBytesText(field.amount)
                            PortalValueKind.DURATION -> asDurationText(field.amount)
                        }
                        // A placeholder stands in for blank labels, because Line would otherwise
                        // drop the label and show an unnamed value.
                        Line(field.label.ifBlank { "(بلا تسمية)" }, value)
                    }
                }

                Divider()
                Section("الإرسال إلى الخادم")
                Line("عدد التقارير المرسلة", diagnostics.reportCount.toString())
                Line("آخر تقرير", diagnostics.lastReport ?: "لم يُرسل شيء بعد")
            }
        }
    )
}

/**
 * The top padding separates each heading from the divider above it.
 */
@Composable
private fun Section(title: String) {
    Text(
        title,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 4.dp)
    )
}

@Composable
private fun Line(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f), RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // Blank labels are skipped, not drawn empty, so the value starts at the row's leading
        // edge.
        if (label.isNotBlank()) {
            Text(
                label,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
            )
        }
        Text(
            value,
            style = MaterialTheme.typography.bodySmall,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.padding(start = 10.dp)
        )
    }
}

/**
 * Divides by 1024 until the value is below 1024 or the unit reaches TB, then prints two decimals
 * and the exact byte count. For example, 1572864 becomes 1536 KB and then "1.50 MB (1572864)".
 * Negative inputs never enter the loop and stay in B. Locale.US keeps the decimal separator a dot.
 */
private fun asBytesText(bytes: Long?): String {
    if (bytes == null) return "—"
    val units = listOf("B", "KB", "MB", "GB", "TB")
    var value = bytes.toDouble()
    var unitIndex = 0
    while (value >= 1024 && unitIndex < units.lastIndex) { value /= 1024; unitIndex++ }
    return "%.2f %s (%d)".format(java.util.Locale.US, value, units[unitIndex], bytes)
}

/**
 * For example, 90061 seconds gives 1 day, 1 h, 1 m and 1 s, printed as "1 ي 01:01:01 (90061 ث)".
 * The day prefix appears only when days is positive.
 */
private fun asDurationText(seconds: Long?): String {
    if (seconds == null) return "—"
    val days = seconds / 86400
    val h = (seconds % 86400) / 3600
    // Taking seconds % 3600 directly equals reducing by whole days first, since 86400 is a
    // multiple of 3600.
    val m = (seconds % 3600) / 60
    val s = seconds % 60
    val clock = "%02d:%02d:%02d".format(java.util.Locale.US, h, m, s)
    return buildString {
        if (days > 0) append("${days} ي ")
        append(clock)
        append(" ($seconds ث)")
    }
}

/**
 * A zero or negative timestamp is treated as never polled. The time is formatted in the device's
 * default time zone, and a new formatter is built on each call.
 */
private fun asClockText(epochMillis: Long): String {
    if (epochMillis <= 0L) return "—"
    return SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(epochMillis))
}

/**
 * Any string other than these three, including null, shows a dash.
 */
private fun asPageKindText(kind: String?): String = when (kind) {
    "STATUS" -> "صفحة حالة (الجلسة قائمة)"
    "LOGIN" -> "صفحة دخول (الجلسة انتهت)"
    "UNKNOWN" -> "غير معروفة"
    else -> "—"
}

/**
 * As with page kinds, any unrecognised source or null falls through to a dash.
 */
private fun asSourceText(source: String?): String = when (source) {
    "LABELS" -> "من تسميات الصفحة"
    "LEARNED" -> "من تعلّم سلوك الحقول"
    "NONE" -> "لم تُستخرج أرقام"
    else -> "—"
}
