/*
 * Pairs each feed filter with a display label. matches() compares an item's kind string exactly:
 * All passes every kind, and Stock accepts two kinds.
 */
package com.velvinor.hotspot.ui

enum class FeedFilter(val label: String) {
    All("الكل"),
    Wallet("المحفظة"),
    Platform("من البرنامج"),
    Stock("الكروت والشبكات"),
    Alerts("تنبيهاتي");

    fun matches(kind: String): Boolean = when (this) {
        All -> true
        Wallet -> kind == "wallet_entry"
        Platform -> kind == "platform_announcement"
        Stock -> kind == "stock_added" || kind == "stock_depleted"
        Alerts -> kind == "card_alert"
    }
}
