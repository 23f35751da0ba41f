/*
 * Holds a router id and script read from JSON, with optional names under the names key.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class LinkRouterResult(
    @SerializedName("router_id") val routerId: String,
    @SerializedName("script") val script: String,
    @SerializedName("names") val names: LinkRouterNames? = null,
)
