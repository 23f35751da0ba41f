package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** A single notice for the owner, with the channels it belongs to. */
data class OwnerNotice(
    @SerializedName("kind") val kind: String,
    @SerializedName("title") val title: String,
    @SerializedName("body") val body: String,
    @SerializedName("channels") val channels: List<String> = emptyList(),
    @SerializedName("created_at") val createdAt: String,
)
