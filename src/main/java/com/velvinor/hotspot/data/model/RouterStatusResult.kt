package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** حالة الراوتر. */
data class RouterStatusResult(
    @SerializedName("linked")           val linked: Boolean = false,
    @SerializedName("online")           val online: Boolean = false,
    @SerializedName("name")             val name: String? = null,
    @SerializedName("host")             val host: String? = null,
    @SerializedName("last_error")       val lastError: String? = null,
    // حالة إعداد RADIUS على الراوتر.
    @SerializedName("radius_configured") val radiusConfigured: Boolean = false,
    @SerializedName("radius_port")       val radiusPort: Int = 1812
)
