/*
 * Returns the app's series for the window, then its totals since today, six days ago and 29 days
 * ago, each up to now. Callers read the entries by position.
 */
package com.velvinor.hotspot.usage

/** Gathers the open app's chart buckets and usage for four periods. */
internal suspend fun UsageMonitorViewModel.openAppFigures(
    window: UsageWindow,
    uid: Int,
    now: Long,
): List<Any> {
    val today = UsageWindow.startOfToday()
    // Six days back plus today spans seven days.
    val week = UsageWindow.startOfDaysAgo(6)
    val month = UsageWindow.startOfDaysAgo(29)
    return listOf(
        reader.series(window.fromMillis, window.toMillis, window.columns, uid, window.columnWidthMillis),
        reader.totalForUid(uid, today, now),
        reader.totalForUid(uid, week, now),
        reader.totalForUid(uid, month, now),
    )
}
