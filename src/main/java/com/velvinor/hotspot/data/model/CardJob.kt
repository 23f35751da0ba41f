/*
 * Describes the state of one background card job as read from JSON, with optional progress counts,
 * error details and an untyped result.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * The result stays a raw JsonObject, so callers must read its fields themselves.
 */
data class CardJob(
    @SerializedName("id") val id: String,
    @SerializedName("kind") val kind: String = "",
    @SerializedName("status") val status: String = "running",
    @SerializedName("percent") val percent: Int? = null,
    @SerializedName("done") val done: Int? = null,
    @SerializedName("total") val total: Int? = null,
    @SerializedName("error") val error: String? = null,
    @SerializedName("code") val code: String? = null,
    @SerializedName("result") val result: JsonObject? = null
)
