/*
 * Represents one payment option decoded from JSON by Gson, with each property bound to the
 * snake_case key named in its @SerializedName; only isWhatsapp is computed.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Amounts, colors and timestamps stay as raw strings here, and this class parses none of them.
 */
data class PaymentMethod(
    @SerializedName("id")
    val id: String,
    @SerializedName("type")
    val type: String = "BANK_ACCOUNT",
    @SerializedName("name")
    val name: String,
    @SerializedName("account_label")
    val accountLabel: String,
    @SerializedName("account_number")
    val accountNumber: String? = null,
    @SerializedName("bank_name")
    val bankName: String? = null,
    @SerializedName("owner_name")
    val ownerName: String? = null,
    @SerializedName("whatsapp_number")
    val whatsappNumber: String? = null,
    @SerializedName("display_name")
    val displayName: String? = null,
    @SerializedName("instructions")
    val instructions: String? = null,
    @SerializedName("logo_url")
    val logoUrl: String? = null,
    @SerializedName("card_color")
    val cardColor: String? = null,
    @SerializedName("minimum_amount")
    val minimumAmount: String? = null,
    @SerializedName("maximum_amount")
    val maximumAmount: String? = null,
    @SerializedName("is_active")
    val isActive: Boolean = true,
    @SerializedName("updated_at")
    val updatedAt: String? = null
) {
    /**
     * Computed on each read, not stored, and matched exactly and case-sensitively: type "WHATSAPP"
     * gives true, while the default "BANK_ACCOUNT" gives false.
     */
    val isWhatsapp: Boolean get() = type == "WHATSAPP"
}
