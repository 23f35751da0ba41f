/*
 * Four view choices, each paired with the title string displayed for it; declaration order sets
 * ordinal and entries order.
 */
package com.velvinor.hotspot.ui.screens

enum class AccView(val title: String) {
    Summary("\u0627\u0644\u0645\u0644\u062e\u0635"),
    Journal("\u0633\u062c\u0644 \u0627\u0644\u0639\u0645\u0644\u064a\u0627\u062a"),
    Networks("\u0627\u0644\u0634\u0628\u0643\u0627\u062a"),
    Check("\u0627\u0644\u0645\u0637\u0627\u0628\u0642\u0629")
}
