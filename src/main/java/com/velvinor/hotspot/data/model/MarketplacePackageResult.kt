/*
 * Wraps one package found under the JSON key "package". Because package is a Kotlin keyword, the
 * property is named packageData.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class MarketplacePackageResult(
    @SerializedName("package")
    val packageData: MarketplacePackage
)
