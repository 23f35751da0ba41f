/*
 * Holds a licensing check's JSON answer: a licensed flag, plus an optional match string and client
 * config.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class NetworkIdentificationResult(
    @SerializedName("licensed") val licensed: Boolean,
    @SerializedName("match")    val match: String? = null,
    @SerializedName("network")  val network: ClientAppConfig? = null
)
