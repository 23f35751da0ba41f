/*
 * Builds the pinned header above the app list: a search field, then filter chips. Search text
 * lives in the view model: it is read from `usage.value.search` and written through
 * `monitor.setSearch`. The chip selection is only the caller-owned `shown` state. Each chip label
 * carries a count: the all chip uses `base.size`, and the other two show the `blockedCount` and
 * `allowedCount` passed in.
 */
package com.velvinor.hotspot.ui.screens.usage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.usage.UsageMonitorViewModel
import com.velvinor.hotspot.usage.UsageRow
import com.velvinor.hotspot.usage.UsageUiState

/** Pinned search + chips that stay visible while the app list scrolls. */
@Composable
internal fun LazyItemScope.FirewallStickyHeader(
    monitor: UsageMonitorViewModel,
    base: List<UsageRow>,
    blockedCount: Int,
    allowedCount: Int,
    usage: State<UsageUiState>,
    shown: MutableState<FirewallShown>,
) {
    Column(
        Modifier
            .fillMaxWidth()
            // Opaque so list rows don't show through when the sticky header floats.
            .background(MaterialTheme.colorScheme.background)
            .padding(bottom = 6.dp),
    ) {
        Spacer(Modifier.height(12.dp))
        // The callback is remembered per `monitor`, so the search field keeps a stable lambda
        // while each keystroke recomposes this header.
        UsageSearchField(usage.value.search, remember(monitor) { { q: String -> monitor.setSearch(q) } })
        Spacer(Modifier.height(10.dp))
        // For example, `base` with 40 rows, `blockedCount` 12 and `allowedCount` 28 yields chips
        // labelled with 40, 12 and 28 after their text.
        UsageChips(
            items = listOf(
                FirewallShown.All to "الكل ${base.size}",
                FirewallShown.Blocked to "المحظورة $blockedCount",
                FirewallShown.Allowed to "المسموحة $allowedCount",
            ),
            current = shown.value,
            onChange = remember { { v: FirewallShown -> shown.value = v } },
        )
    }
}
