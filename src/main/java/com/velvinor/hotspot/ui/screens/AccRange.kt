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
