/*
 * Builds the per-app usage rows and chart buckets for one window. Counts come from the selected
 * card's tally when a card code is given, and from the reader otherwise. In card mode the buckets
 * are all-time daily, hourly for today, or daily over the window. In reader mode they are
 * window.columns columns of fixed width.
 */
package com.velvinor.hotspot.usage

/** Gathers the per-app rows and the chart buckets for the current window/card. */
internal suspend fun UsageMonitorViewModel.loadResult(
    code: String?,
    window: UsageWindow,
    current: UsageUiState,
): Pair<List<UsageRow>, List<UsageBucket>> {
    // A null code leaves cardTotals null, which sends both rows and buckets to the reader below.
    val cardTotals = code?.let {
        // All-time totals ignore the window bounds.
        if (current.cardAllTime) {
            CardUsageTally.totals(context, it)
        } else {
            CardUsageTally.totals(context, it, window.fromMillis, window.toMillis)
        }
    }

    val byUid = cardTotals?.byUid ?: reader.usageByApp(window.fromMillis, window.toMillis)
    val blocked = UsageStore.blockedPackages(context)

    // This produces one row per entry in byUid, in the map's own order.
    val rows = byUid.values.map { usage ->
        val app = catalog.forUid(usage.uid)
        // Uids the catalog cannot resolve default to system apps that may use the internet.
        UsageRow(
            uid = usage.uid,
            packageName = app?.packageName,
            label = catalog.labelForUid(usage.uid),
            downloadBytes = usage.downloadBytes,
            uploadBytes = usage.uploadBytes,
            isSystem = app?.isSystem ?: true,
            blocked = app?.packageName in blocked,
            canUseInternet = app?.canUseInternet ?: true,
        )
    }

    val buckets = when {
        code != null && cardTotals != null ->
            if (current.cardAllTime) {
                // All-time daily buckets run from the card's first to its last sighting.
                CardUsageTally.daily(context, code, cardTotals.firstSeenMillis, cardTotals.lastSeenMillis)
            } else if (current.period == UsagePeriod.Today) {
                // The Today period uses hourly buckets from the start of today, not the window's
                // bounds.
                CardUsageTally.hourly(context, code, UsageWindow.startOfToday())
            } else {
                CardUsageTally.daily(context, code, window.fromMillis, window.toMillis)
            }
        else -> reader.series(
            window.fromMillis,
            window.toMillis,
            window.columns,
            columnWidthMillis = window.columnWidthMillis,
        )
    }

    // Resolve the icons of the top apps ahead of time; failures are ignored.
    rows.sortedWith(UsageRowTotalDescending()).take(24).forEach {
        // Only the 24 heaviest rows are looked up, and each icon result is discarded.
        runCatching { catalog.icon(it.uid) }
    }
    return rows to buckets
}
