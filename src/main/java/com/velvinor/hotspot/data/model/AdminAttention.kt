package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** Counts of items that need the admin's attention. */
data class AdminAttention(
    @SerializedName("pending_networks")    val pendingNetworks: Int = 0,
    @SerializedName("server_errors_24h")   val serverErrors24h: Int = 0,
    @SerializedName("waiting_topups")      val waitingTopups: Int = 0,
    @SerializedName("needs_info_topups")   val needsInfoTopups: Int = 0,
    @SerializedName("routers_down")        val routersDown: Int = 0,
    @SerializedName("failed_notifications") val failedNotifications: Int = 0,
    @SerializedName("lockouts")            val lockouts: Int = 0,
)
