/*
 * Adds a spacer, then a horizontally scrolling row of insight cards: top app, busiest bucket,
 * average per bucket and app count. The first two are added only when their data exists. The
 * hourly flag switches the wording between hours and days.
 */
package com.velvinor.hotspot.ui.screens.usage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Timeline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.velvinor.hotspot.ui.theme.Ishaar
import com.velvinor.hotspot.usage.UsageBucket
import com.velvinor.hotspot.usage.UsageRow
import com.velvinor.hotspot.usage.UsageUiState
import com.velvinor.hotspot.usage.formatBytes

@Composable
fun LazyItemScope.OverviewRowsSection(
    rows: List<UsageRow>,
    grand: Long,
    busiest: UsageBucket?,
    hourly: Boolean,
    usage: State<UsageUiState>,
    elapsed: Int,
) {
    Spacer(Modifier.height(14.dp))
    // The top card takes the first row, so rows must already be ordered by usage for it to show
    // the heaviest app. Its share text compares that row with grand.
    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Insight cards
        rows.firstOrNull()?.let { top ->
            item { InsightCard(Icons.Rounded.EmojiEvents, "الأكثر استهلاكاً", top.label, "${formatBytes(top.totalBytes)} · ${shareText(top.totalBytes, grand)}", Color(0xFFE09A00)) }
        }
        // This card is skipped when busiest is null. chartLabel formats its start time as an hour
        // or a day depending on hourly.
        busiest?.let { b ->
            item { InsightCard(Icons.Rounded.Schedule, if (hourly) "أعلى ساعة" else "أعلى يوم", formatBytes(b.totalBytes), chartLabel(b.startMillis, hourly), Ishaar.Violet) }
        }
        item {
            // The average is the usage total divided by elapsed buckets. For example, 3000 bytes
            // over 6 hours gives 500 per hour. A zero total shows a dash instead.
            InsightCard(Icons.Rounded.Timeline,
                if (hourly) "متوسط الساعة" else "متوسط اليوم",
                if (usage.value.totalBytes > 0) formatBytes(usage.value.totalBytes / elapsed) else "—",
                if (hourly) "على $elapsed ساعة مضت" else "على $elapsed يوم",
                Ishaar.Azure)
        }
        item { InsightCard(Icons.Rounded.Apps, "تطبيقات استخدمت النت", "${rows.size}", "اضغط أي تطبيق لتفاصيله", Color(0xFF14A37F)) }
    }
}
