/*
 * Holds live health counters over one-hour and 24-hour windows plus pending networks, and dbMs is
 * nullable so that a missing reading stays distinct from a measured zero.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class HealthLive(
    @SerializedName("events_1h") val events1h: Int = 0,
    @SerializedName("errors_1h") val errors1h: Int = 0,
    @SerializedName("denied_1h") val denied1h: Int = 0,
    @SerializedName("failed_logins_1h") val failedLogins1h: Int = 0,
    @SerializedName("active_users_24h") val activeUsers24h: Int = 0,
    @SerializedName("pending_networks") val pendingNetworks: Int = 0,
    @SerializedName("db_ms") val dbMs: Int? = null,
)
