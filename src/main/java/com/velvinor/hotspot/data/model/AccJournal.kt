/*
 * Holds one page of journal entries with their totals and paging counters; Gson maps the JSON
 * keys, including total_pages, onto these properties.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class AccJournal(
    @SerializedName("entries")     val entries: List<AccEntry> = emptyList(),
    @SerializedName("totals")      val totals: AccTotals = AccTotals(),
    @SerializedName("page")        val page: Int = 1,
    @SerializedName("total")       val total: Int = 0,
    @SerializedName("total_pages") val totalPages: Int = 1,
)
