/*
 * Gson maps router counts by state into integers, each staying zero when its key is absent.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class PlatformRouterCounts(
    @SerializedName("total")   val total: Int   = 0,
    @SerializedName("active")  val active: Int  = 0,
    @SerializedName("online")  val online: Int  = 0,
    @SerializedName("offline") val offline: Int = 0,
)
