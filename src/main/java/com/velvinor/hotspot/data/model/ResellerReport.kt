/*
 * Gson reads the reseller report into this class: an optional AccountStatement, ResellerSums for
 * the period, today, this month and all time, per-package rows and recent rows.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Keys the JSON leaves out keep their defaults: empty sums and lists, and null reconciliation
 * fields.
 */
data class ResellerReport(
    @SerializedName("account") val account: AccountStatement? = null,
    @SerializedName("period") val period: ResellerSums = ResellerSums(),
    @SerializedName("today") val today: ResellerSums = ResellerSums(),
    @SerializedName("this_month") val thisMonth: ResellerSums = ResellerSums(),
    @SerializedName("all_time") val allTime: ResellerSums = ResellerSums(),
    @SerializedName("by_package") val byPackage: List<ResellerPackageRow> = emptyList(),
    @SerializedName("recent") val recent: List<ResellerRecent> = emptyList(),
    @SerializedName("reconciled") val reconciled: Boolean? = null,
    @SerializedName("mismatch") val mismatch: String? = null,
)
