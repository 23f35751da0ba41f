package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Active hotspot session on a router.
 */
data class ActiveSessionSummary(
    @SerializedName("router_id")   val routerId: String,
    @SerializedName("router_name") val routerName: String? = null,
    @SerializedName("username")    val username: String,
    @SerializedName("ip_address")  val ipAddress: String? = null,
    @SerializedName("mac_address") val macAddress: String? = null,
    @SerializedName("uptime_seconds") val uptimeSeconds: Long? = null,
    @SerializedName("login_by")        val loginBy: String? = null,
    @SerializedName("request_ip_matched") val requestIpMatched: Boolean? = null,
)
