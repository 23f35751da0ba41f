/*
 * Holds database status read from snake_case JSON keys; the numeric figures are nullable, so an
 * absent value stays distinct from zero, while tables defaults to an empty list.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class ServerDatabase(
    @SerializedName("size_bytes")             val sizeBytes: Double? = null,
    @SerializedName("connections")            val connections: Int? = null,
    @SerializedName("active_queries")         val activeQueries: Int? = null,
    @SerializedName("longest_query_seconds")  val longestQuerySeconds: Double? = null,
    @SerializedName("tables")                 val tables: List<ServerTable> = emptyList()
)
