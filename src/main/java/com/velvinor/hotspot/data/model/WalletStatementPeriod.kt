package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** The statement's date range, both ends as ISO dates (yyyy-MM-dd). */
data class WalletStatementPeriod(
    @SerializedName("from") val from: String = "",
    @SerializedName("to") val to: String = ""
)
