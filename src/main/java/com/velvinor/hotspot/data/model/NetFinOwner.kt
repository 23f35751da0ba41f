/*
 * Gson maps an owner record keyed by id into this class; name and phone may be null, and balance
 * stays as text.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class NetFinOwner(
    @SerializedName("id")      val id: String,
    @SerializedName("name")    val name: String? = null,
    @SerializedName("phone")   val phone: String? = null,
    @SerializedName("balance") val balance: String = "0"
)
