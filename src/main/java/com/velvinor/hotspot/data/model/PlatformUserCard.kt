package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** A card entry of a platform user. */
data class PlatformUserCard(
    @SerializedName("card_id")           val cardId: String,
    @SerializedName("username")          val username: String,
    @SerializedName("network_name")      val networkName: String? = null,
    @SerializedName("status")            val status: String = "unknown",
    @SerializedName("remaining_bytes")   val remainingBytes: String? = null,
    @SerializedName("remaining_time_seconds") val remainingTimeSeconds: Long? = null,
)
