/*
 * Lists selectable periods, each with an Arabic display label.
 */
package com.velvinor.hotspot.ui.screens

internal enum class Period(val label: String) {
    ThisMonth("هذا الشهر"),
    LastMonth("الشهر السابق"),
    Last30("آخر 30 يوماً"),
    Last90("آخر 3 أشهر"),
    Custom("فترة محددة"),
}
