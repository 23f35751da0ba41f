package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** The network a home-internet subscriber signed in to. */
data class SubscriptionNetworkRef(
    @SerializedName("id") val id: String = ""
)
