/*
 * Pairs last-24-hour error and warning totals with a list of log rows.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Both properties default to empty values instead of null.
 */
data class ServerLogPage(
    @SerializedName("last_24h") val last24h: ServerLogCounts = ServerLogCounts(),
    @SerializedName("rows") val rows: List<ServerLogRow> = emptyList()
)
