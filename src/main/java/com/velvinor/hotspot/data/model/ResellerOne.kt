package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

// Wrapper object `{ "reseller": ResellerItem }`.
data class ResellerOne(
    @SerializedName("reseller") val reseller: ResellerItem,
)
