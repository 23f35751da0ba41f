package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** A reseller's account + statement + report summary. */
data class ResellerAccountDetail(
    @SerializedName("account") val account: ResellerItem,
    @SerializedName("statement") val statement: AccountStatement = AccountStatement(),
    @SerializedName("report") val report: ResellerReport = ResellerReport(),
)
