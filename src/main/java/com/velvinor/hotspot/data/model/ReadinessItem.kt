package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** One row of a readiness checklist. */
data class ReadinessItem(
    @SerializedName("key") val key: String = "",
    @SerializedName("label") val label: String = "",
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("required") val required: Boolean = true,
    @SerializedName("hint") val hint: String? = null,
)
