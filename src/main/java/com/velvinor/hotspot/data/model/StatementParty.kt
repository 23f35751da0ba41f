package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** A shop's / customer's contact details on a statement. */
data class StatementParty(
    @SerializedName("shop")    val shop: String = "",
    @SerializedName("phone")   val phone: String = "",
    @SerializedName("network") val network: String = ""
)
