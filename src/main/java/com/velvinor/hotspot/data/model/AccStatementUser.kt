/*
 * Statement user mapped by Gson: id is required, name, phone, accountNo and role are nullable, and
 * balance defaults to "0".
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class AccStatementUser(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String? = null,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("account_no") val accountNo: String? = null,
    @SerializedName("role") val role: String? = null,
    @SerializedName("balance") val balance: String = "0"
)
