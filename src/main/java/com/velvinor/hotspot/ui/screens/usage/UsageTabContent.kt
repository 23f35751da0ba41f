/*
 * Chooses the usage screen body for the current tab inside an animated content transition. While
 * no tab is known it shows a skeleton; otherwise it shows the matching tab composable with the
 * shared monitor and app catalog.
 */
package com.velvinor.hotspot.ui.screens.usage

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.usage.AppCatalog
import com.velvinor.hotspot.usage.UsageMonitorViewModel
import com.velvinor.hotspot.usage.UsageTab

internal class UsageTabContent(
    private val monitor: UsageMonitorViewModel,
    private val catalog: AppCatalog,
    private val settingsOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, tab: UsageTab?) {
        when (tab) {
            null -> UsageSkeleton()
            // Only the overview tab receives a callback, and it opens settings by setting the
            // shared settingsOpen state to true.
            UsageTab.Overview ->
                OverviewTab(monitor, catalog) { settingsOpen.value = true }
            UsageTab.Apps -> AppsTab(monitor, catalog)
            UsageTab.Live -> LiveTab(monitor, catalog)
            UsageTab.Firewall -> FirewallTab(monitor, catalog)
        }
    }
}
