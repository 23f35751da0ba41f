package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

// لوحة صحة الشبكات
data class AdminNetworkHealth(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("slug") val slug: String? = null,
    @SerializedName("status") val status: String = "active",
    @SerializedName("routers_online") val routersOnline: Int = 0,
    @SerializedName("routers_total") val routersTotal: Int = 0,
    @SerializedName("last_seen_at") val lastSeenAt: String? = null,
    @SerializedName("sales_today") val salesToday: String = "0",
    @SerializedName("orders_today") val ordersToday: Int = 0,
)
