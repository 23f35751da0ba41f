/*
 * Gson model wrapping a single ResellerItem under the "account" key.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class ResellerAccountOne(
    @SerializedName("account") val account: ResellerItem,
)
