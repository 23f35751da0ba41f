/*
 * Wraps a single MarketplacePackage that Gson reads from the JSON "package" key.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class NetworkAdminPackageResult(
    @SerializedName("package") val packageData: MarketplacePackage
)
