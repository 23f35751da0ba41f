/*
 * Summarises one card's usage, including its username, linked holders, device count, byte totals
 * and last report time, as Gson reads them from JSON.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Byte counts and the report time stay as nullable strings, unparsed here, while holders and
 * device count default to empty and zero.
 */
data class CardUsageSummary(
    @SerializedName("card_id") val cardId: String = "",
    @SerializedName("username") val username: String = "",
    @SerializedName("holders") val holders: List<CardUsageHolder> = emptyList(),
    @SerializedName("device_count") val deviceCount: Int = 0,
    /** Byte counts for this card, kept as strings. */
    @SerializedName("download_bytes") val downloadBytes: String? = null,
    @SerializedName("upload_bytes") val uploadBytes: String? = null,
    @SerializedName("total_bytes") val totalBytes: String? = null,
    @SerializedName("last_reported_at") val lastReportedAt: String? = null,
)
