package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** The network a finance report, overview or monthly report is about. */
data class NetFinNetwork(
    @SerializedName("id") val id: String = ""
)
