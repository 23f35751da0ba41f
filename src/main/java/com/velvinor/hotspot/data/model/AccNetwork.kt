/*
 * Describes one network's accounting figures (sales, owner earnings, platform margin, payouts and
 * balance), plus optional owner and payout account details, mapped from JSON through Gson.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Money figures are strings that default to "0", so any arithmetic needs parsing first; id and
 * name are the only parameters without defaults.
 */
data class AccNetwork(
    @SerializedName("id")               val id: String,
    @SerializedName("name")             val name: String,
    @SerializedName("owner_id")         val ownerId: String? = null,
    @SerializedName("owner_name")       val ownerName: String? = null,
    @SerializedName("sales")            val sales: String = "0",
    @SerializedName("orders")           val orders: Int = 0,
    @SerializedName("owner_earned")     val ownerEarned: String = "0",
    @SerializedName("platform_margin")  val platformMargin: String = "0",
    @SerializedName("paid_out")         val paidOut: String = "0",
    @SerializedName("owner_balance")    val ownerBalance: String = "0",
    @SerializedName("payout_account")   val payoutAccount: PayoutAccount? = null,
)
