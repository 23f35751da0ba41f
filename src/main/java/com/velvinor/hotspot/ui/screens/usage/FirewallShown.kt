package com.velvinor.hotspot.ui.screens.usage

/**
 * Which subset of the firewall list to show.
 */
enum class FirewallShown {
    All, Blocked, Allowed;

    /**
     * All keeps every entry; the others split on the blocked flag.
     */
    fun matches(blocked: Boolean): Boolean = when (this) {
        All -> true
        Blocked -> blocked
        Allowed -> !blocked
    }
}
