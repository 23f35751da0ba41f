package com.velvinor.hotspot.ui.components

/** The amounts for the top-up guide: needed, current balance and currency. */
data class TopupGuideInfo(val needed: Double, val balance: Double, val currency: String = "YER") {
    /**
     * Never negative: needed 500, balance 600 gives 0, not -100.
     */
    val shortfall: Double get() = (needed - balance).coerceAtLeast(0.0)
}
