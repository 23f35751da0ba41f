package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

// نتائج البحث الشامل
data class AdminSearchResult(
    @SerializedName("users")   val users: List<AdminSearchUser>     = emptyList(),
    @SerializedName("topups")  val topups: List<AdminSearchTopup>   = emptyList(),
    @SerializedName("networks") val networks: List<AdminSearchNetwork> = emptyList(),
)
