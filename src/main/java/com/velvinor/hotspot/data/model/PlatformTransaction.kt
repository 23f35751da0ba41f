package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** A single platform transaction record. */
data class PlatformTransaction(
    @SerializedName("id")            val id: String,
    @SerializedName("user_phone")    val userPhone: String? = null,
    @SerializedName("network_name")  val networkName: String? = null,
    @SerializedName("direction")     val direction: String = "credit",
    @SerializedName("type")          val type: String = "adjustment",
    @SerializedName("amount")        val amount: String = "0.00",
    @SerializedName("balance_after") val balanceAfter: String = "0.00",
    @SerializedName("note")          val note: String? = null,
    @SerializedName("created_at")    val createdAt: String? = null,
)
