package com.velvinor.hotspot.usage

/** Apps after search + filter + sort, limited to what the user can use: internet-granted and/or with usage. */
fun UsageUiState.visibleApps(): List<UsageRow> {
    // Trimmed so a query of only spaces matches every app.
    val q = search.trim()
    val filtered = apps.asSequence()
        .filter { it.isShownApp(showSystem) }
        .filter { q.isEmpty() || it.label.contains(q, ignoreCase = true) }
        .filter { row ->
            when (filter) {
                AppFilter.All -> true
                AppFilter.Used -> row.totalBytes > 0L
                AppFilter.Blocked -> row.blocked
            }
        }
    // Kotlin's sortedBy is stable, so equal totals keep their filtered order.
    return when (sort) {
        AppSort.MostUsed -> filtered.sortedByDescending { it.totalBytes }
        AppSort.LeastUsed -> filtered.sortedBy { it.totalBytes }
        // Lowercased so names sort without regard to case.
        AppSort.Name -> filtered.sortedBy { it.label.lowercase() }
    }.toList()
}

/**
 * Hides apps without internet access and no usage; system apps are hidden unless
 * [showSystem] is set or they have usage.
 */
fun UsageRow.isShownApp(showSystem: Boolean): Boolean =
    (canUseInternet || totalBytes > 0L) && (showSystem || !isSystem || totalBytes > 0L)
