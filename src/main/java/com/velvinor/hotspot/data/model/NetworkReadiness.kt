/*
 * Gson-mapped readiness report for a network: a ready flag, done and total counts, names still
 * missing, and per-item ReadinessItem entries.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class NetworkReadiness(
    @SerializedName("ready")
    val ready: Boolean = false,
    @SerializedName("done")
    val done: Int = 0,
    @SerializedName("total")
    val total: Int = 0,
    @SerializedName("missing")
    val missing: List<String> = emptyList(),
    @SerializedName("items")
    val items: List<ReadinessItem> = emptyList()
)
