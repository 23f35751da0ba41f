package com.velvinor.hotspot.usage

/** Sights the live card and returns the known card choices; failures are ignored. */
internal suspend fun UsageMonitorViewModel.reloadCardChoices(): List<UsageCardChoice> {
    runCatching { sightLiveCard() }
    // Like refreshCardChoices, but without syncing the firewall service.
    return runCatching { knownCards() }.getOrElse { emptyList() }
}
