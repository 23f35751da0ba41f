package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Push result; [ok] defaults to false when the field is absent.
 */
data class PortalPushResult(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("error") val error: String? = null
)
