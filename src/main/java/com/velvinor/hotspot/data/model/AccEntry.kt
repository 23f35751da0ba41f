/*
 * Holds one account entry read from JSON with Gson, where each SerializedName annotation binds a
 * snake_case key to a camelCase property. Amount and balance after the entry are kept as strings,
 * so no number parsing or rounding happens here. The entry number, and the links between an entry
 * and its reversal, are Long values.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * The first eight properties have no default, so Kotlin code must always pass them. The rest
 * default to null, and canReverse defaults to false. reversedByNo and reversalOfNo hold entry
 * numbers, the same kind of value as entryNo.
 */
data class AccEntry(
    @SerializedName("id") val id: String,
    @SerializedName("entry_no") val entryNo: Long,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("type") val type: String,
    @SerializedName("type_label") val typeLabel: String,
    @SerializedName("direction") val direction: String,
    @SerializedName("amount") val amount: String,
    @SerializedName("balance_after") val balanceAfter: String,
    @SerializedName("status") val status: String? = null,
    @SerializedName("user_id") val userId: String? = null,
    @SerializedName("user_name") val userName: String? = null,
    @SerializedName("user_phone") val userPhone: String? = null,
    @SerializedName("user_account_no") val userAccountNo: String? = null,
    @SerializedName("network_id") val networkId: String? = null,
    @SerializedName("network_name") val networkName: String? = null,
    @SerializedName("note") val note: String? = null,
    @SerializedName("channel") val channel: String? = null,
    @SerializedName("actor") val actor: String? = null,
    @SerializedName("reference_type") val referenceType: String? = null,
    @SerializedName("reference_id") val referenceId: String? = null,
    @SerializedName("reference_label") val referenceLabel: String? = null,
    @SerializedName("topup_bank") val topupBank: String? = null,
    @SerializedName("topup_depositor") val topupDepositor: String? = null,
    @SerializedName("reversed_by_no") val reversedByNo: Long? = null,
    @SerializedName("reversal_of_no") val reversalOfNo: Long? = null,
    @SerializedName("can_reverse") val canReverse: Boolean = false,
)
