/*
 * Builds one row for every app in the catalog, copying byte counts by uid from the currently
 * published rows and using zero for apps absent from them.
 */
package com.velvinor.hotspot.usage

/** Adds zero-usage rows for installed apps with no traffic this period. */
internal suspend fun UsageMonitorViewModel.mergedInstalled(): List<UsageRow> {
    // If two published rows share a uid, the last one wins.
    val seen = _state.value.apps.associateBy { it.uid }
    val blocked = UsageStore.blockedPackages(context)
    // Published rows whose uid is not in the catalog are dropped.
    return catalog.all().values.map { app ->
        val usage = seen[app.uid]
        UsageRow(
            uid = app.uid,
            packageName = app.packageName,
            label = app.label,
            downloadBytes = usage?.downloadBytes ?: 0,
            uploadBytes = usage?.uploadBytes ?: 0,
            isSystem = app.isSystem,
            blocked = app.packageName in blocked,
            canUseInternet = app.canUseInternet,
        )
    }
}
