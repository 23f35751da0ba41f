/*
 * One network row in admin search results; slug and status stay null when the JSON omits them.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class AdminSearchNetwork(
    @SerializedName("id")     val id: String,
    @SerializedName("name")   val name: String,
    @SerializedName("slug")   val slug: String? = null,
    @SerializedName("status") val status: String? = null,
)
