/*
 * Holds everything a data-usage screen shows as one value: access and connection flags, the chosen
 * tab and period, card choices, totals and time series, per-app and live rows, list controls and
 * alert settings.
 */
package com.velvinor.hotspot.usage

/**
 * Every field is a val with a default, so UsageUiState() gives the starting state: loading, no
 * usage access and a 524,288,000-byte alert threshold.
 */
data class UsageUiState(
    val setupDone: Boolean = false,
    val hasUsageAccess: Boolean = false,
    val wifiConnected: Boolean = false,
    val loading: Boolean = true,
    // navigation + period
    val tab: UsageTab = UsageTab.Overview,
    val period: UsagePeriod = UsagePeriod.Today,
    val customFrom: Long? = null,
    val customTo: Long? = null,
    // cards
    val cards: List<UsageCardChoice> = emptyList(),
    val selectedCard: String? = null,
    val cardAllTime: Boolean = false,
    // overview totals
    val totalDownload: Long = 0,
    val totalUpload: Long = 0,
    val series: List<UsageBucket> = emptyList(),
    val apps: List<UsageRow> = emptyList(),
    val live: List<LiveRow> = emptyList(),
    val liveHistory: List<LiveSample> = emptyList(),
    val liveFeed: List<LiveBurst> = emptyList(),
    val selectedUid: Int? = null,
    val selectedSeries: List<UsageBucket> = emptyList(),
    val selectedToday: Long = 0,
    val selectedWeek: Long = 0,
    val selectedMonth: Long = 0,
    val search: String = "",
    val sort: AppSort = AppSort.MostUsed,
    val filter: AppFilter = AppFilter.All,
    val showSystem: Boolean = false,
    val monitoringEnabled: Boolean = true,
    val firewallEnabled: Boolean = false,
    val installedLoaded: Boolean = false,
    // alerts
    val alertsEnabled: Boolean = true,
    val thresholdBytes: Long = 500L * 1024 * 1024, // default 500 MB
    // live apps the user pinned to the top
    val pinned: List<Int> = emptyList(),
) {
    /**
     * Computed on each read rather than stored, so it stays out of the generated equals, copy and
     * toString; for example, 300 download plus 200 upload gives 500.
     */
    val totalBytes: Long get() = totalDownload + totalUpload
}
