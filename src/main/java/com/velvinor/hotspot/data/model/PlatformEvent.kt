/*
 * Models one platform event record that Gson parses from snake_case JSON. The first six fields
 * have no default and must be supplied.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Fields after message are optional context about who and where. count defaults to 1 when a Kotlin
 * caller omits it. data holds any extra JSON values as a loosely typed map.
 */
data class PlatformEvent(
    @SerializedName("id") val id: String,
    @SerializedName("at") val at: String,
    @SerializedName("category") val category: String,
    @SerializedName("severity") val severity: String,
    @SerializedName("action") val action: String,
    @SerializedName("message") val message: String,
    @SerializedName("user_id") val userId: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("account_no") val accountNo: String? = null,
    @SerializedName("ip") val ip: String? = null,
    @SerializedName("device") val device: String? = null,
    @SerializedName("amount") val amount: Double? = null,
    @SerializedName("count") val count: Int = 1,
    @SerializedName("data") val data: Map<String, Any>? = null,
)
