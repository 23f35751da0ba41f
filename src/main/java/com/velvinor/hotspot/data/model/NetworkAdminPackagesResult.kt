/*
 * Holds a package list and auth settings read by Gson; Kotlin defaults give an empty list,
 * user_manager and broadband enabled.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class NetworkAdminPackagesResult(
    @SerializedName("packages") val packages: List<MarketplacePackage> = emptyList(),
    @SerializedName("auth_system") val authSystem: String = "user_manager",
    @SerializedName("broadband_enabled") val broadbandEnabled: Boolean = true
)
