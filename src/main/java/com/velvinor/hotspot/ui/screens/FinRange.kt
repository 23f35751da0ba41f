package com.velvinor.hotspot.ui.screens

/**
 * The time ranges the finance screen can show.
 */
enum class FinRange(val title: String) {
    /**
     * title is the label shown to the user. Declaration order sets each ordinal and the order of
     * entries.
     */
    Month("هذا الشهر"),
    LastMonth("الشهر الماضي"),
    Days30("آخر 30 يوم"),
    Days7("آخر 7 أيام"),
}
