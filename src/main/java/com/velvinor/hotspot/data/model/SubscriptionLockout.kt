package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * A locked-out username on a network, with its `barred` flag, the time
 * the lock ends, the lockout level and the failure count.
 */
data class SubscriptionLockout(
    @SerializedName("id") val id: String,
    @SerializedName("network_name") val networkName: String,
    @SerializedName("username") val username: String,
    @SerializedName("barred") val barred: Boolean = false,
    @SerializedName("locked_until") val lockedUntil: String? = null,
    @SerializedName("lockout_level") val lockoutLevel: Int = 0,
    @SerializedName("total_failures") val totalFailures: Int = 0,
    @SerializedName("last_attempt_at") val lastAttemptAt: String? = null,
    @SerializedName("last_ip") val lastIp: String? = null,
)
