/*
 * Gson model for one feed entry. It has an id, kind, title and body, optional network and package
 * ids with names, an unread flag, a creation time string and a free-form payload map whose values
 * Gson reads as generic JSON types.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class FeedItem(
    @SerializedName("id")           val id: String,
    @SerializedName("kind")         val kind: String,
    @SerializedName("title")        val title: String,
    @SerializedName("body")         val body: String,
    @SerializedName("network_id")   val networkId: String? = null,
    @SerializedName("network_name") val networkName: String? = null,
    @SerializedName("package_id")   val packageId: String? = null,
    @SerializedName("package_name") val packageName: String? = null,
    @SerializedName("unread")       val unread: Boolean = false,
    @SerializedName("created_at")   val createdAt: String? = null,
    @SerializedName("payload")      val payload: Map<String, Any>? = null,
)
