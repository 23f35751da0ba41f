package com.velvinor.hotspot.usage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads counters for the current period and card, then publishes one snapshot. */
internal suspend fun UsageMonitorViewModel.loadState(current: UsageUiState) {
    val window = UsageWindow.of(current.period, current.customFrom, current.customTo)
    val code = current.selectedCard

    // Counters are read on the IO dispatcher; the state writes below run after returning.
    val (rows, buckets) = withContext(Dispatchers.IO) {
        loadResult(code, window, current)
    }

    // The Firewall and Apps tabs get the installed apps merged in.
    val finalRows = if (_state.value.tab == UsageTab.Firewall ||
        _state.value.tab == UsageTab.Apps
    ) mergeInstalled(rows) else rows

    // Read the freshest control states right before publishing.
    val latest = _state.value
    // Totals use rows, not finalRows, so zero-usage rows from the merge never change them.
    _state.value = latest.copy(
        loading = false,
        wifiConnected = reader.wifiConnected(),
        totalDownload = rows.sumOf { it.downloadBytes },
        totalUpload = rows.sumOf { it.uploadBytes },
        series = buckets,
        apps = withFreshBlocked(finalRows),
        installedLoaded = _state.value.installedLoaded,
    )
    // The high-usage check also gets the unmerged rows.
    maybeNotifyHighUsage(rows)
}
