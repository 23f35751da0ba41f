/*
 * Holds one page of platform transactions, read through Gson, with its page number and totals.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * The defaults describe a single empty first page when keys are absent.
 */
data class PlatformLedgerPage(
    @SerializedName("transactions") val transactions: List<PlatformTransaction> = emptyList(),
    @SerializedName("page") val page: Int = 1,
    @SerializedName("total") val total: Int = 0,
    @SerializedName("total_pages") val totalPages: Int = 1
)
