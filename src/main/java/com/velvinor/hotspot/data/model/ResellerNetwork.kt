/*
 * Describes one network as Gson reads it: id and name strings plus an optional slug.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class ResellerNetwork(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("slug") val slug: String? = null,
)
