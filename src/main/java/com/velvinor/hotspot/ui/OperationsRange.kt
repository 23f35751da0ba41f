/*
 * Time ranges for operations, each with a wire value and an Arabic label.
 */
package com.velvinor.hotspot.ui

enum class OperationsRange(val value: String, val label: String) {
    Day("day", "اليوم"),
    Week("week", "الأسبوع"),
    Month("month", "الشهر"),
    All("all", "الكل"),
}
