/*
 * Groups card history by network, and an empty list is the default.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class CardHistoryResult(
    @SerializedName("networks") val networks: List<NetworkCardHistory> = emptyList()
)
