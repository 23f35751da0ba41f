package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** The platform's own API processes in a server snapshot: how many, their resident memory and CPU share. */
data class ServerPanel(
    @SerializedName("procs") val procs: Int = 0,
    @SerializedName("rss") val rss: Long = 0L,
    @SerializedName("cpu") val cpu: Double? = null,
)
