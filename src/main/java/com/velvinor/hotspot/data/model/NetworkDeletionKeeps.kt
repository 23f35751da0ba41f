/*
 * Counts the completed orders, total orders, wallet transactions and top-up requests tied to a
 * network deletion; every count defaults to zero.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class NetworkDeletionKeeps(
    @SerializedName("completed_orders") val completedOrders: Int = 0,
    @SerializedName("orders_total") val ordersTotal: Int = 0,
    @SerializedName("wallet_transactions") val walletTransactions: Int = 0,
    @SerializedName("topup_requests") val topupRequests: Int = 0
)
