package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** One event of the admins' alert feed (network requests, server errors) in [TopupAlerts]. */
data class AdminAlertEvent(
    @SerializedName("id") val id: String = ""
)
