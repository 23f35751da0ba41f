/*
 * Gson-parsed integer changes in sales, owner share and orders; each stays null when the JSON
 * omits it.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class OwnerMonthChange(
    @SerializedName("sales") val sales: Int? = null,
    @SerializedName("owner_share") val ownerShare: Int? = null,
    @SerializedName("orders") val orders: Int? = null
)
