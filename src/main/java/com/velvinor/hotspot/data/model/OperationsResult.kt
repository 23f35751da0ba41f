/*
 * Gson-mapped response holding a list of operation summaries and an optional totals summary.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class OperationsResult(
    @SerializedName("operations") val operations: List<OperationSummary> = emptyList(),
    @SerializedName("summary") val summary: OperationsSummary? = null
)
