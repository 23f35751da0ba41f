/*
 * Renders the overview tab body inside a caller's Column: a title with a card picker, a ring with
 * the total and the download and upload figures, period chips, and notes for a custom range or a
 * chosen card. Values come from UsageUiState through the given State. User choices go back to the
 * view model through selectCard, setCardAllTime and selectPeriod. The custom chip only sets the
 * shared pickingRange flag; the caller decides what to do with it.
 */
package com.velvinor.hotspot.ui.screens.usage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvinor.hotspot.ui.theme.Ishaar
import com.velvinor.hotspot.usage.UsageCardChoice
import com.velvinor.hotspot.usage.UsageMonitorViewModel
import com.velvinor.hotspot.usage.UsagePeriod
import com.velvinor.hotspot.usage.UsageUiState
import com.velvinor.hotspot.usage.formatBytes

// ─── "نظرة عامة" ───────────────────────────────────────────────────────────
/**
 * Overview tab card content: totals for the selected scope, period chips and
 * the active custom range.
 */
@Composable
internal fun ColumnScope.OverviewTabContent(
    monitor: UsageMonitorViewModel,
    muted: Color,
    chosenCard: UsageCardChoice?,
    usageState: State<UsageUiState>,
    pickingRange: MutableState<Boolean>,
) {
    // Reading through the delegate ties this composable to usageState, so any new UsageUiState
    // recomposes the whole tab.
    val usage by usageState
    // Per-card scope chip — which card the totals below belong to.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            when {
                // The title follows the chosenCard parameter, while the chip list and the range
                // note follow usage.selectedCard. The two can differ, and each part follows its
                // own source.
                chosenCard == null -> periodTitle(usage.period)
                usage.cardAllTime -> "كرت ـ ${chosenCard.tail} · كل العمر"
                else -> "كرت ـ ${chosenCard.tail}"
            },
            modifier = Modifier.weight(1f),
            color = muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        )
        // The chip only reports a pick; the new selection appears here after the view model
        // updates usage.selectedCard.
        UsageScopeChip(cards = usage.cards, selected = usage.selectedCard, onSelect = { monitor.selectCard(it) })
    }
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The ring gets download and upload as separate values, matching the two legend figures
        // below.
        SplitRing(usage.totalDownload, usage.totalUpload)
        Spacer(Modifier.width(18.dp))
        Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
            // Headline = total usage for the selected scope; "…" while the first load is empty.
            Text(
                if (usage.loading && usage.totalBytes == 0L) "…" else rollingBytes(usage.totalBytes),
                color = MaterialTheme.colorScheme.onSurface, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
            )
            // The label sits under the headline total, which uses rollingBytes. The download and
            // upload figures below use formatBytes.
            Text("إجمالي الاستهلاك", color = muted, fontSize = 12.sp)
            Spacer(Modifier.height(12.dp))
            // Violet = download, mint = upload.
            LegendFigure(Ishaar.Violet, "↓ تحميل", formatBytes(usage.totalDownload))
            Spacer(Modifier.height(6.dp))
            LegendFigure(Ishaar.Mint, "↑ رفع", formatBytes(usage.totalUpload))
        }
    }
    Spacer(Modifier.height(16.dp))

    // Period chips; "all" (card lifetime) only when a card is selected.
    UsageChips(
        options = buildList {
            // Keys other than "all" and "Custom" go to UsagePeriod.valueOf, so "Today", "Week" and
            // "Month" must match the enum names exactly. The selected key is period.name for the
            // same reason.
            add("Today" to "اليوم"); add("Week" to "الأسبوع"); add("Month" to "الشهر"); add("Custom" to "مخصص")
            // Without a selected card, "all" is never offered, and setCardAllTime(true) cannot be
            // triggered from here.
            if (usage.selectedCard != null) add("all" to "كل العمر")
        },
        selected = if (usage.cardAllTime) "all" else usage.period.name,
        onSelect = { key ->
            when (key) {
                "all" -> monitor.setCardAllTime(true)
                "Custom" -> pickingRange.value = true
                else -> monitor.selectPeriod(UsagePeriod.valueOf(key))
            }
        },
    )

    // Show which custom span is active.
    if (usage.selectedCard == null && usage.period == UsagePeriod.Custom && usage.customFrom != null) {
        // Only reached with no selected card, a Custom period and a start set. When customTo is
        // null, the end shows the current time.
        Spacer(Modifier.height(8.dp))
        Text(
            "من ${formatDay(usage.customFrom!!)} إلى ${formatDay(usage.customTo ?: System.currentTimeMillis())}",
            modifier = Modifier.fillMaxWidth(), color = muted, fontSize = 12.sp, textAlign = TextAlign.Center,
        )
    }

    // Note on how per-card totals are computed.
    if (chosenCard != null) {
        // This note shows only when the chosenCard parameter is non-null.
        Spacer(Modifier.height(8.dp))
        Text(
            "يُحسب من فترات اتصالك الفعلية بهذا الكرت وحده.",
            modifier = Modifier.fillMaxWidth(), color = muted, fontSize = 11.5.sp,
            textAlign = TextAlign.Center,
        )
    }
}
