package com.velvinor.hotspot.usage

/** Today's aggregated usage per UID, up to [now]. */
internal suspend fun UsageMonitorViewModel.sample(now: Long): Map<Int, AppUsage> =
    reader.usageByApp(UsageWindow.startOfToday(), now)
