/*
 * Draws one row of the live usage list by index. It measures the row's idle time against the
 * shared clock and folds it with the session bytes into a hint. It also picks the icon from the
 * row's foreground state and attaches a trailing action that pins the app through the monitor.
 */
package com.velvinor.hotspot.ui.screens.usage

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Circle
import androidx.compose.material.icons.rounded.Smartphone
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.usage.AppCatalog
import com.velvinor.hotspot.usage.LiveRow
import com.velvinor.hotspot.usage.UsageMonitorViewModel
import com.velvinor.hotspot.usage.formatBytes
import com.velvinor.hotspot.usage.formatSpeed

internal data class LiveRowItem(
    private val items: List<LiveRow>,
    private val clock: Long,
    private val catalog: AppCatalog,
    private val monitor: UsageMonitorViewModel,
    private val brand: Color,
    private val muted: Color,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        idx: Int,
    ) {
        val row = items[idx]
        // Idle seconds come from the row at the passed clock value, so every row drawn from this
        // item uses the same instant.
        val idle = row.idleSeconds(clock)
        // fraction stays 0 here. Below 4 idle seconds the hint shows only session bytes; for
        // example, idle 3 gives just the byte count, while idle 10 adds a quiet-since suffix with
        // 10. The pin lambda is remembered per row and monitor, so it is rebuilt only when either
        // changes.
        UsageAppRow(
            catalog = catalog,
            uid = row.uid,
            label = row.label,
            speed = formatSpeed(row.bytesPerSecond),
            fraction = 0f,
            hint =
                if (idle < 4) {
                    "سحب ${formatBytes(row.sessionBytes)}"
                } else {
                    "سحب ${formatBytes(row.sessionBytes)} · هادئ منذ $idle ث"
                },
            leading = {
                Icon(
                    if (row.isForeground) Icons.Rounded.Smartphone else Icons.Rounded.Circle,
                    null,
                    tint = if (row.isForeground) brand else muted,
                    modifier = Modifier.size(20.dp),
                )
            },
            trailingAction = remember(row, monitor) { { monitor.setPinned(row.uid, true) } },
        )
    }
}
