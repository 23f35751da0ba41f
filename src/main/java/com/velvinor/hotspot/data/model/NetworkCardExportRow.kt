/*
 * Describes one card as a flat export row whose properties map to snake_case JSON keys through
 * Gson's SerializedName.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Username, password and voucher code are all nullable; remaining bytes are held as text,
 * remaining seconds as an integer.
 */
data class NetworkCardExportRow(
    @SerializedName("serial_number") val serialNumber: String = "",
    @SerializedName("username") val username: String? = null,
    @SerializedName("password") val password: String? = null,
    @SerializedName("voucher_code") val voucherCode: String? = null,
    @SerializedName("package_name") val packageName: String = "",
    @SerializedName("status") val status: String = "",
    @SerializedName("created_at") val createdAt: String = "",
    @SerializedName("sold_at") val soldAt: String? = null,
    @SerializedName("remaining_bytes") val remainingBytes: String? = null,
    @SerializedName("remaining_seconds") val remainingSeconds: Int? = null,
    @SerializedName("network_name") val networkName: String = ""
)
