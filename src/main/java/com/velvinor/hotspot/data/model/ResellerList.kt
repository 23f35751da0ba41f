/*
 * Groups owner-level money totals, the list of ResellerItem records and shared ResellerTerms into
 * one Gson-mapped response.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Constructor defaults give "0.00" totals, an empty list and a default ResellerTerms.
 */
data class ResellerList(
    @SerializedName("owner_balance") val ownerBalance: String = "0.00",
    @SerializedName("owed_to_owner") val owedToOwner: String = "0.00",
    @SerializedName("held_for_shops") val heldForShops: String = "0.00",
    @SerializedName("resellers") val resellers: List<ResellerItem> = emptyList(),
    @SerializedName("terms") val terms: ResellerTerms = ResellerTerms()
)
