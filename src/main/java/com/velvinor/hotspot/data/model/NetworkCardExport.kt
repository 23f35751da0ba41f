/*
 * Holds a network name and its exported card rows, both empty by default.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class NetworkCardExport(
    @SerializedName("network_name") val networkName: String = "",
    @SerializedName("cards") val cards: List<NetworkCardExportRow> = emptyList()
)
