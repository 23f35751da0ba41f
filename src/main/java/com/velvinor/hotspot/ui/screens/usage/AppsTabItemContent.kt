/*
 * Renders one entry of the apps list. It looks up the row by index, keeps a click handler for it
 * across recompositions, and hands UsageAppRow the formatted total, a bar fraction and a share
 * label.
 */
package com.velvinor.hotspot.ui.screens.usage

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.velvinor.hotspot.usage.AppCatalog
import com.velvinor.hotspot.usage.UsageMonitorViewModel
import com.velvinor.hotspot.usage.UsageRow
import com.velvinor.hotspot.usage.formatBytes

class AppsTabItemContent(
    private val items: List<UsageRow>,
    private val catalog: AppCatalog,
    private val peak: Long,
    private val monitor: UsageMonitorViewModel,
    private val grand: Long
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val r = items.get(index)
        // Keyed on monitor and row, so the same OpenAppClick instance is reused until either
        // changes.
        val onClick = remember(monitor, r) { OpenAppClick(monitor, r) }
        // The fraction is measured against the largest total, so 300 bytes against a peak of 1200
        // gives 0.25. A zero peak yields 0 instead of dividing by zero, and a row with no bytes
        // gets no share label.
        com.velvinor.hotspot.ui.screens.usage.UsageAppRow(
            catalog = catalog,
            uid = r.uid,
            label = r.label,
            totalText = formatBytes(r.totalBytes),
            fraction = (
                    if (peak > 0
                    ) (r.totalBytes.toFloat() / peak.toFloat())
                    else 0f
                    ),
            onClick = onClick,
            sharePercent = (
                    if (r.totalBytes > 0
                    ) shareText(r.totalBytes, grand)
                    else null
                    ),
        )
    }
}
