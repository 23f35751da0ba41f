package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

// ─── Server logs ─────────────────────────────────────────────────────

data class ServerLogRow(
    @SerializedName("id") val id: String = "",
    @SerializedName("at") val at: String = "",
    @SerializedName("last_at") val lastAt: String? = null,
    @SerializedName("level") val level: String = "error",
    @SerializedName("source") val source: String = "api",
    @SerializedName("context") val context: String? = null,
    @SerializedName("message") val message: String = "",
    @SerializedName("detail") val detail: String? = null,
    @SerializedName("count") val count: Int = 1,
)
