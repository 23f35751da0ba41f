package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Latest watchdog probe result.
 */
data class ServerWatchdog(
    @SerializedName("at")              val at: String,
    @SerializedName("api_ok")          val apiOk: Boolean = true,
    @SerializedName("public_ok")       val publicOk: Boolean = true,
    @SerializedName("containers_ok")   val containersOk: Boolean = true,
    @SerializedName("net_ok")          val netOk: Boolean = true,
    @SerializedName("detail")          val detail: String? = null
)
