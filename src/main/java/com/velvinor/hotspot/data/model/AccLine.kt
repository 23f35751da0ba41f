package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** A label + amount row. */
data class AccLine(
    @SerializedName("label")    val label: String,
    @SerializedName("amount")   val amount: String,
    @SerializedName("count")    val count: Int? = null,
    @SerializedName("hint")     val hint: String? = null,
    @SerializedName("emphasis") val emphasis: Boolean? = null,
)
