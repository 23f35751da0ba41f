package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** A network the owner can pick, with its location and whether a router is linked. */
data class OwnerNetworkOption(
    @SerializedName("network_slug") val networkSlug: String,
    @SerializedName("network_name") val networkName: String,
    @SerializedName("governorate_name") val governorateName: String? = null,
    @SerializedName("district_name") val districtName: String? = null,
    @SerializedName("router_linked") val routerLinked: Boolean = false,
)
