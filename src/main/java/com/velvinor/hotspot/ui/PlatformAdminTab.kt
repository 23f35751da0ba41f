/*
 * Thirteen platform admin tabs, and their ordinals follow this declaration order.
 */
package com.velvinor.hotspot.ui

enum class PlatformAdminTab {
    Overview,
    Topups,
    Users,
    Networks,
    Orders,
    Ledger,
    Lockouts,
    Announce,
    Settings,
    Activity,
    Health,
    LiveLog,
    Server,
}
