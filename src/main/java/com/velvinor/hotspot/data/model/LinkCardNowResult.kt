package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** Result of linking a card; `stored_on_device` tells whether it was stored on the device. */
data class LinkCardNowResult(
    @SerializedName("linked") val linked: Boolean,
    @SerializedName("verification") val verification: String,
    @SerializedName("stored_on_device") val storedOnDevice: Boolean = false,
    @SerializedName("network") val network: LinkedCardNetwork? = null,
    @SerializedName("card") val card: LinkedCardStub? = null,
)
