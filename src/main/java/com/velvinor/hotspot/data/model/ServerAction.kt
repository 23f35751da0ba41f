package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** A requested maintenance action. */
data class ServerAction(
    @SerializedName("id")           val id: String,
    @SerializedName("kind")         val kind: String,
    @SerializedName("label")        val label: String = "",
    @SerializedName("host")         val host: String? = null,
    @SerializedName("status")       val status: String = "pending",
    @SerializedName("run_at")       val runAt: String = "",
    @SerializedName("requested_at") val requestedAt: String = "",
    @SerializedName("finished_at")  val finishedAt: String? = null,
    @SerializedName("result")       val result: String? = null,
    @SerializedName("requested_by") val requestedBy: String? = null
)
