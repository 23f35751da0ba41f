/*
 * Stateless rules for a marketplace purchase: clamps the quantity picker, checks a required phone
 * number, and formats a bought order's cards as delivery text.
 */
package com.velvinor.hotspot.data.marketplace

import com.velvinor.hotspot.data.model.MarketplaceOrder
import com.velvinor.hotspot.data.model.packageDataLabel
import com.velvinor.hotspot.data.model.packageValidityLabel

object MarketplacePurchaseRules {
    /**
     * The upper bound is the stock clamped to 1..10, so the result is at least 1 even with zero
     * stock; 3 + 5 with 6 in stock gives 6.
     */
    fun nextQuantity(current: Int, delta: Int, availableQuantity: Int): Int =
        (current + delta).coerceIn(1, availableQuantity.coerceIn(1, 10))

    fun requiredPhoneError(requiresPhoneNumber: Boolean, phone: String?): String? =
        if (requiresPhoneNumber && phone.isNullOrBlank()) {
            "أدخل رقم الجوال لإتمام شراء هذه الباقة."
        } else {
            null
        }

    fun deliveryText(order: MarketplaceOrder): String = buildString {
        appendLine("إشعار - ${order.network.name}")
        appendLine("${order.packageData.name} | ${packageDataLabel(order.packageData.dataAmount, order.packageData.dataUnit)} | ${packageValidityLabel(order.packageData.validityValue, order.packageData.validityUnit)}")
        // Cards are numbered only in multi-card orders, a password is shown only for
        // username_password cards, and null fields are skipped.
        order.cards.forEachIndexed { index, card ->
            if (order.cards.size > 1) appendLine("الكرت ${index + 1}:")
            card.username?.let { appendLine("اسم المستخدم: $it") }
            if (card.credentialType == "username_password") card.password?.let { appendLine("كلمة المرور: $it") }
            card.voucherCode?.let { appendLine("رمز الكرت: $it") }
        }
        // Uses the last 8 characters of the id, upper-cased; shorter ids appear whole.
        append("رقم الطلب: ${order.id.takeLast(8).uppercase()}")
    }
}
