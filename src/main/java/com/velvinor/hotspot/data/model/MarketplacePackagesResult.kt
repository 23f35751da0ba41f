/*
 * Groups one network with its list of packages; the list defaults to empty when built in Kotlin
 * code without one.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class MarketplacePackagesResult(
    @SerializedName("network")
    val network: MarketplaceNetwork,
    @SerializedName("packages")
    val packages: List<MarketplacePackage> = emptyList()
)
