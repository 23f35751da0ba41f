/*
 * Wraps the list of networks read from the JSON key networks.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class AccNetworks(
    @SerializedName("networks") val networks: List<AccNetwork> = emptyList(),
)
