package com.velvinor.hotspot.ui.screens

/** خيارات النطاق الزمني مع عناوينها المعروضة. */
enum class AccRange(val title: String) {
    /**
     * Entry order is the order values() returns, so reordering changes any list built from it.
     */
    Today("\u0627\u0644\u064a\u0648\u0645"),
    Yesterday("\u0623\u0645\u0633"),
    Week("7 \u0623\u064a\u0627\u0645"),
    Month("\u0647\u0630\u0627 \u0627\u0644\u0634\u0647\u0631"),
    All("\u0627\u0644\u0643\u0644")
}

/** The range's first and last day (yyyy-MM-dd, inclusive), counted back from today. */
internal fun AccRange.rangeDates(): Pair<String, String> {
    val today = java.time.LocalDate.now()
    val from = when (this) {
        AccRange.Today -> today
        AccRange.Yesterday -> today.minusDays(1)
        AccRange.Week -> today.minusDays(6)
        AccRange.Month -> today.withDayOfMonth(1)
        AccRange.All -> java.time.LocalDate.of(2000, 1, 1)
    }
    val to = if (this == AccRange.Yesterday) from else today
    return from.toString() to to.toString()
}
