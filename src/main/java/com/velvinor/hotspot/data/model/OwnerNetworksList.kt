package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** The networks available to the owner. */
data class OwnerNetworksList(
    @SerializedName("networks") val networks: List<OwnerNetworkOption> = emptyList(),
)
