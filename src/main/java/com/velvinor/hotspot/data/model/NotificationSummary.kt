package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** One notification of the list GET /notifications returns. */
data class NotificationSummary(
    @SerializedName("id") val id: String = ""
)
