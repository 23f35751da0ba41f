package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** One day of the admin dashboard's daily series. */
data class AdminSeriesDay(
    @SerializedName("day") val day: String = ""
)
