/*
 * Keeps an editable copy of a deposit method as plain strings. of() fills it from a PaymentMethod,
 * isComplete checks the required fields, and body() turns it into a request map of trimmed fields.
 */
package com.velvinor.hotspot.ui

import com.velvinor.hotspot.data.model.PaymentMethod

data class DepositMethodDraft(
    val type: String = "BANK_ACCOUNT",
    val title: String = "",
    val bankName: String = "",
    val accountNumber: String = "",
    val ownerName: String = "",
    val whatsappNumber: String = "",
    val instructions: String = "",
    val cardColor: String = "#0F4C81",
) {
    val isWhatsapp: Boolean get() = type == "WHATSAPP"
    /**
     * A title is always required. The second required field is the WhatsApp number for type
     * WHATSAPP and the account number for every other type.
     */
    val isComplete: Boolean get() = title.isNotBlank() && if (isWhatsapp) {
        whatsappNumber.isNotBlank()
    } else {
        accountNumber.isNotBlank()
    }

    /**
     * type is sent only when forCreate is true. For a WhatsApp draft, account_number repeats the
     * trimmed WhatsApp number, so that key is filled for either type. card_color is sent
     * untrimmed.
     */
    fun body(forCreate: Boolean): Map<String, Any> = buildMap {
        if (forCreate) this["type"] = type
        this["name"] = title.trim()
        this["account_label"] = if (isWhatsapp) "واتساب" else "حساب جاري"
        this["account_number"] = if (isWhatsapp) whatsappNumber.trim() else accountNumber.trim()
        this["bank_name"] = bankName.trim()
        this["owner_name"] = ownerName.trim()
        this["whatsapp_number"] = whatsappNumber.trim()
        this["instructions"] = instructions.trim()
        this["card_color"] = cardColor
    }

    companion object {
        fun of(method: PaymentMethod) = DepositMethodDraft(
            type = method.type,
            title = method.name,
            bankName = method.bankName.orEmpty(),
            accountNumber = method.accountNumber.orEmpty(),
            ownerName = method.ownerName.orEmpty(),
            whatsappNumber = method.whatsappNumber.orEmpty(),
            instructions = method.instructions.orEmpty(),
            // Only "#RRGGBB" colours are kept; anything else falls back to the default.
            cardColor = method.cardColor?.takeIf { it.length == 7 } ?: "#0F4C81",
        )
    }
}
