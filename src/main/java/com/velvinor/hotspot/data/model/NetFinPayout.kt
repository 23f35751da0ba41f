/*
 * Gson maps a payout entry into this class: entry number, amount as text, optional channel and
 * note, and the creation time as unparsed text.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class NetFinPayout(
    @SerializedName("entry_no")   val entryNo: Long,
    @SerializedName("amount")     val amount: String,
    @SerializedName("channel")    val channel: String? = null,
    @SerializedName("note")       val note: String? = null,
    @SerializedName("created_at") val createdAt: String
)
