/*
 * Gson-mapped record of one package's stock: its identity and price, display strings for data and
 * validity, inventory counts, and low-stock signals such as thresholds, daily sales rate and days
 * left. Most fields have defaults, and JSON keys use snake_case through SerializedName.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class OwnerStockPackage(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("price") val price: String = "0",
    @SerializedName("currency") val currency: String = "YER",
    @SerializedName("active") val active: Boolean = true,
    @SerializedName("data") val data: String = "",
    @SerializedName("validity") val validity: String = "",
    @SerializedName("has_profile") val hasProfile: Boolean = false,
    @SerializedName("available") val available: Int = 0,
    @SerializedName("sold") val sold: Int = 0,
    @SerializedName("total") val total: Int = 0,
    @SerializedName("threshold") val threshold: Int? = null,
    @SerializedName("own_threshold") val ownThreshold: Int? = null,
    @SerializedName("low") val low: Boolean = false,
    @SerializedName("per_day") val perDay: Double = 0.0,
    @SerializedName("days_left") val daysLeft: Int? = null
)
