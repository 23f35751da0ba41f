package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** An IP address with its event count. */
data class EventIpCount(
    @SerializedName("ip") val ip: String? = null,
    @SerializedName("count") val count: Int = 0,
)
