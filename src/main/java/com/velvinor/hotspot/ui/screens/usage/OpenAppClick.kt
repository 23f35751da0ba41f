/*
 * A click handler bound to one row that asks the monitor to open the app with that row's uid.
 */
package com.velvinor.hotspot.ui.screens.usage

import com.velvinor.hotspot.usage.UsageMonitorViewModel
import com.velvinor.hotspot.usage.UsageRow

internal class OpenAppClick(
    private val monitor: UsageMonitorViewModel,
    private val row: UsageRow
) : () -> Unit {
    override fun invoke() {
        monitor.openApp(row.uid)
    }
}
