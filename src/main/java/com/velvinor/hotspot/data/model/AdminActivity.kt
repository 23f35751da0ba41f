package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** One entry of the admin dashboard's recent-activity list. */
data class AdminActivity(
    @SerializedName("id") val id: String = ""
)
