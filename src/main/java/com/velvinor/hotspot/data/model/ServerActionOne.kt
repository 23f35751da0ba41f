package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** Wrapper holding a single maintenance action. */
data class ServerActionOne(
    @SerializedName("action") val action: ServerAction,
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("message") val message: String = ""
)
