package com.velvinor.hotspot.ui.screens.usage

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.ui.components.IshaarCard
import com.velvinor.hotspot.ui.theme.Ishaar
import com.velvinor.hotspot.usage.AppCatalog
import com.velvinor.hotspot.usage.LiveBurst
import com.velvinor.hotspot.usage.UsageCardChoice
import com.velvinor.hotspot.usage.UsagePeriod
import com.velvinor.hotspot.usage.formatBytes
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// The small pieces the usage tabs share.

private val mutedText: Color @Composable get() = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.62f)

/** One app: its icon, name, figure and share, and a bar scaled to the busiest app. */
@Composable
internal fun UsageAppRow(
    catalog: AppCatalog,
    uid: Int,
    label: String,
    totalText: String,
    fraction: Float,
    onClick: () -> Unit,
    sharePercent: String?,
) {
    val icon = remember(uid) { loadAppIcon(catalog, uid) }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(36.dp).clip(CircleShape).background(Ishaar.Violet.copy(alpha = 0.15f)), Alignment.Center) {
            if (icon != null) Image(icon.asImageBitmap(), null, Modifier.size(36.dp))
            else Text(label.take(1), color = Ishaar.Violet, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(label, Modifier.weight(1f), fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text(totalText, fontWeight = FontWeight.Bold)
            }
            if (fraction > 0f) LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
            if (sharePercent != null) Text(sharePercent, color = mutedText, fontSize = 12.sp)
        }
    }
}

/** The overview's form of [UsageAppRow]. */
@Composable
internal fun UsageAppRow(
    appCatalog: AppCatalog,
    uid: Int,
    label: String,
    valueText: String,
    fraction: Float,
    onClick: () -> Unit,
    index: Int,
    shareText: String,
) = UsageAppRow(catalog = appCatalog, uid = uid, label = label, totalText = valueText, fraction = fraction, onClick = onClick, sharePercent = shareText)

/** A live app: [leading] marks it, [speed] is its rate now, and [trailingAction] pins it to the top. */
@Composable
internal fun UsageAppRow(
    catalog: AppCatalog,
    uid: Int,
    label: String,
    speed: String,
    fraction: Float,
    hint: String,
    leading: @Composable () -> Unit,
    trailingAction: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        leading()
        Spacer(Modifier.width(6.dp))
        Column(Modifier.weight(1f)) { UsageAppRow(catalog, uid, label, speed, fraction, {}, hint) }
        IconButton(trailingAction) { Icon(Icons.Rounded.PushPin, "تثبيت في الأعلى", tint = mutedText) }
    }
}

/** One figure of the overview's insight strip: what it is, its value and a line under it. */
@Composable
internal fun InsightCard(icon: ImageVector, title: String, value: String, sub: String, tint: Color) {
    Column(Modifier.width(150.dp).clip(RoundedCornerShape(18.dp)).background(tint.copy(alpha = 0.12f)).padding(12.dp)) {
        Icon(icon, null, tint = tint, modifier = Modifier.size(20.dp))
        Spacer(Modifier.height(6.dp))
        Text(title, color = mutedText, fontSize = 12.sp, maxLines = 1)
        Text(value, fontWeight = FontWeight.Bold, maxLines = 1)
        Text(sub, color = mutedText, fontSize = 11.sp, maxLines = 2)
    }
}

/** A chart column's name: its hour (14:00) on an hourly chart, else its day (17/12). */
internal fun chartLabel(startMillis: Long, hourly: Boolean): String =
    if (hourly) SimpleDateFormat("HH:00", Locale.US).format(Date(startMillis)) else formatDay(startMillis)

/** [bytes] as a share of [grand], e.g. 25% (0% when nothing was used). */
internal fun shareText(bytes: Long, grand: Long): String =
    "\u2066" + (if (grand > 0L) (bytes * 100 / grand) else 0L) + "%\u2069"

internal fun rollingBytes(bytes: Long): String = formatBytes(bytes)

internal fun formatDay(millis: Long): String = SimpleDateFormat("d/M", Locale.US).format(Date(millis))

internal fun periodTitle(period: UsagePeriod): String = when (period) {
    UsagePeriod.Today -> "استهلاك اليوم"
    UsagePeriod.Week -> "استهلاك آخر ٧ أيام"
    UsagePeriod.Month -> "استهلاك آخر ٣٠ يوماً"
    UsagePeriod.Custom -> "استهلاك الفترة المختارة"
}

internal fun periodWord(period: UsagePeriod): String = when (period) {
    UsagePeriod.Today -> "اليوم"
    UsagePeriod.Week -> "هذا الأسبوع"
    UsagePeriod.Month -> "هذا الشهر"
    UsagePeriod.Custom -> "في الفترة"
}

@Composable
internal fun UsageSearchField(value: String, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), placeholder = { Text("ابحث عن تطبيق") }, singleLine = true)
}

/** A row of chips, one of them chosen. */
@Composable
internal fun <T> UsageChips(items: List<Pair<T, String>>, current: T, onChange: (T) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        items.forEach { (key, text) ->
            FilterChip(current == key, { onChange(key) }, label = { Text(text, fontSize = 12.sp) })
        }
    }
}

@Composable
internal fun UsageChips(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) =
    UsageChips(items = options, current = selected, onChange = onSelect)

/** Download and upload as two arcs of one ring. */
@Composable
internal fun SplitRing(download: Long, upload: Long) {
    val total = (download + upload).coerceAtLeast(1L)
    val track = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.08f)
    Canvas(Modifier.size(84.dp)) {
        val stroke = Stroke(width = 10.dp.toPx())
        drawArc(track, 0f, 360f, false, style = stroke)
        val down = 360f * download / total
        drawArc(Ishaar.Violet, -90f, down, false, style = stroke)
        drawArc(Ishaar.Mint, -90f + down, 360f * upload / total, false, style = stroke)
    }
}

@Composable
internal fun LegendFigure(color: Color, label: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(6.dp))
        Text(label, Modifier.weight(1f), color = mutedText, fontSize = 12.sp)
        Text(value, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Whose use the totals show: the whole device or one hotspot card kept on it. */
@Composable
internal fun UsageScopeChip(cards: List<UsageCardChoice>, selected: String?, onSelect: (String?) -> Unit) {
    if (cards.isEmpty()) return
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton({ open = true }) { Text(cards.firstOrNull { it.username == selected }?.let { "كرت ـ ${it.tail}" } ?: "الجهاز كاملاً") }
        DropdownMenu(open, { open = false }) {
            DropdownMenuItem(text = { UsageScopeChipAll(selected)() }, onClick = { open = false; onSelect(null) })
            cards.forEach { card ->
                DropdownMenuItem(text = { UsageScopeChipCard(card, selected)() }, onClick = { open = false; onSelect(card.username) })
            }
        }
    }
}

@Composable
internal fun UsageScopeOption(label: String, subtitle: String, selected: Boolean) {
    Column {
        Text(label, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
        Text(subtitle, color = mutedText, fontSize = 12.sp)
    }
}

@Composable
internal fun LiveDot(color: Color, on: Boolean) {
    Box(Modifier.size(8.dp).clip(CircleShape).background(if (on) color else color.copy(alpha = 0.3f)))
}

@Composable
internal fun SpeedGauge(bytesPerSecond: Long, caption: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(com.velvinor.hotspot.usage.formatSpeed(bytesPerSecond), fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
        Text(caption, color = mutedText, fontSize = 12.sp)
    }
}

@Composable
internal fun FigureTile(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    Column(modifier.clip(RoundedCornerShape(14.dp)).background(color.copy(alpha = 0.12f)).padding(12.dp)) {
        Text(label, color = color, fontSize = 12.sp)
        Text(value, fontWeight = FontWeight.Bold)
    }
}

/** A finished burst: which app, how much, and how long ago it ended. */
@Composable
internal fun LiveBurstRow(catalog: AppCatalog, burst: LiveBurst, clock: Long) {
    UsageAppRow(catalog, burst.uid, burst.label, formatBytes(burst.bytes), 0f, {}, "قبل ${((clock - burst.endedAt) / 1000).coerceAtLeast(0)} ث")
}

/** The firewall's switch with how many apps it blocks and allows. */
@Composable
internal fun FirewallStatusCard(on: Boolean, blocked: Int, allowed: Int, hiddenBlocked: Int, onToggle: (Boolean) -> Unit) {
    IshaarCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(if (on) "الجدار يعمل" else "الجدار متوقف", fontWeight = FontWeight.Bold)
                Text("محظورة $blocked · مسموحة $allowed", color = mutedText, fontSize = 12.sp)
                if (hiddenBlocked > 0) Text("و$hiddenBlocked من تطبيقات النظام المخفية محظورة", color = mutedText, fontSize = 12.sp)
            }
            FirewallMasterToggle(on, onToggle)
        }
    }
}

@Composable
internal fun FirewallAction(label: String, icon: ImageVector, tint: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Column(
        modifier.clip(RoundedCornerShape(14.dp)).background(tint.copy(alpha = 0.12f)).clickable(onClick = onClick).padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, tint = tint)
        Spacer(Modifier.height(4.dp))
        Text(label, fontSize = 12.sp)
    }
}

@Composable
internal fun FirewallSectionHeader(title: String, count: Int) {
    Row(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Text(title, Modifier.weight(1f), fontWeight = FontWeight.Bold)
        Text("$count", color = mutedText)
    }
}
