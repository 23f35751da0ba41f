/*
 * Reports whether a card is available on a network, with its remaining bytes, remaining seconds
 * and holder count, parsed by Gson.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Remaining bytes come as a nullable string while remaining seconds come as a nullable Long, so
 * the two are read differently.
 */
data class CardUsageResult(
    @SerializedName("available") val available: Boolean = false,
    @SerializedName("reason") val reason: String? = null,
    @SerializedName("network_id") val networkId: String? = null,
    /** true when the limit is used up */
    @SerializedName("exhausted") val exhausted: Boolean = false,
    /** Bytes left. */
    @SerializedName("remaining_bytes") val remainingBytes: String? = null,
    /** Seconds left. */
    @SerializedName("remaining_seconds") val remainingSeconds: Long? = null,
    @SerializedName("holders") val holders: Int? = null,
)
