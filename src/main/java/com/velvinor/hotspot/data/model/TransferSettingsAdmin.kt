/*
 * Server transfer settings, adding new-account limit fields and a PIN flag not found in
 * TransferLimits, but without its usage counters.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-arg constructor and fields missing from the
 * JSON keep these defaults.
 */
data class TransferSettingsAdmin(
    @SerializedName("transfers_enabled") val transfersEnabled: Boolean = true,
    @SerializedName("min_amount") val minAmount: Double = 200.0,
    @SerializedName("daily_limit") val dailyLimit: Double = 20000.0,
    @SerializedName("daily_count") val dailyCount: Int = 20,
    @SerializedName("new_account_limit") val newAccountLimit: Double = 10000.0,
    @SerializedName("new_account_days") val newAccountDays: Int = 7,
    @SerializedName("fee_fixed") val feeFixed: Double = 0.0,
    @SerializedName("fee_percent") val feePercent: Double = 0.0,
    @SerializedName("pin_required_all") val pinRequiredAll: Boolean = false
)
