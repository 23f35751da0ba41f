/*
 * Pairs a newly created network with its owner record, both read from one JSON object.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class PlatformNetworkCreated(
    @SerializedName("network") val network: PlatformNetwork,
    @SerializedName("owner") val owner: PlatformNetworkOwner,
)
