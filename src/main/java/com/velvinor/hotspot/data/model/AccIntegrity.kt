/*
 * Holds the result of an integrity check: a pass flag, the count of wallets checked, and the
 * issues found.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so AccIntegrity() is a passing result with zero wallets and no
 * issues.
 */
data class AccIntegrity(
    @SerializedName("ok") val ok: Boolean = true,
    @SerializedName("wallets_checked") val walletsChecked: Int = 0,
    @SerializedName("issues") val issues: List<AccIssue> = emptyList(),
)
