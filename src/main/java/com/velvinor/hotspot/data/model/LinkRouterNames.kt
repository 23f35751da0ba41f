package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** Resource names used on a linked router. */
data class LinkRouterNames(
    @SerializedName("tunnel") val tunnel: String,
    @SerializedName("admin") val admin: String,
    @SerializedName("nas") val nas: String,
    @SerializedName("filter") val filter: String,
)
