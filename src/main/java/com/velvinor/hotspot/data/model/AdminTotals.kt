/*
 * Gson maps each snake_case JSON key onto a camelCase property holding an admin-wide total.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * The wallet balance is a String while every count is an Int, and each value defaults to zero when
 * built in Kotlin.
 */
data class AdminTotals(
    @SerializedName("wallets_balance")
    val walletsBalance: String = "0",
    @SerializedName("wallets_count")
    val walletsCount: Int = 0,
    @SerializedName("users")
    val users: Int = 0,
    @SerializedName("networks_active")
    val networksActive: Int = 0,
    @SerializedName("networks_total")
    val networksTotal: Int = 0,
    @SerializedName("routers_online")
    val routersOnline: Int = 0,
    @SerializedName("routers_total")
    val routersTotal: Int = 0,
)
