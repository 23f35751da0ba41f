/*
 * Describes one reseller as a JSON record, with each property bound to a snake_case key through
 * Gson's SerializedName annotations. Money figures such as paid, margin earned, credit limit,
 * balance, owed, held, available and debt are carried as decimal strings, margins as doubles,
 * counts as integers, and an optional nested ResellerNetwork holds further data.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only id has no default; when a constructor call leaves the other parameters out, they fall back
 * to empty text, zero counts, "0.00" amounts, "active" status, "zero" state, enabled credit or
 * null.
 */
data class ResellerItem(
    @SerializedName("id") val id: String,
    @SerializedName("user_id") val userId: String = "",
    @SerializedName("shop_name") val shopName: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("account_no") val accountNo: String? = null,
    @SerializedName("margin_percent") val marginPercent: Double = 0.0,
    @SerializedName("subscription_margin_percent") val subscriptionMarginPercent: Double? = null,
    @SerializedName("status") val status: String = "active",
    @SerializedName("orders") val orders: Int = 0,
    @SerializedName("cards") val cards: Int = 0,
    @SerializedName("paid") val paid: String = "0.00",
    @SerializedName("margin_earned") val marginEarned: String = "0.00",
    @SerializedName("owner_net_percent") val ownerNetPercent: Double? = null,
    @SerializedName("credit_enabled") val creditEnabled: Boolean = true,
    @SerializedName("credit_limit") val creditLimit: String = "0.00",
    @SerializedName("balance") val balance: String = "0.00",
    @SerializedName("state") val state: String = "zero",
    @SerializedName("owed") val owed: String = "0.00",
    @SerializedName("held") val held: String = "0.00",
    @SerializedName("available") val available: String = "0.00",
    @SerializedName("debt") val debt: String = "0.00",
    @SerializedName("network") val network: ResellerNetwork? = null
)
