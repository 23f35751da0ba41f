package com.velvinor.hotspot.usage

/**
 * Sights the live card, syncs the firewall service and returns the known
 * card choices; failures in any step are ignored.
 */
internal suspend fun UsageMonitorViewModel.refreshCardChoices(): List<UsageCardChoice> {
    runCatching { sightLiveCard() }
    runCatching { VelvinorFirewallService.sync(context) }
    // A failed listing yields no choices instead of throwing.
    return runCatching { knownCards() }.getOrElse { emptyList() }
}
