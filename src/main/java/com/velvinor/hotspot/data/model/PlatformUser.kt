package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** A platform user account. */
data class PlatformUser(
    @SerializedName("id")          val id: String,
    @SerializedName("phone")       val phone: String,
    @SerializedName("account_no")  val accountNo: String? = null,
    @SerializedName("owned_networks") val ownedNetworks: List<String> = emptyList(),
    @SerializedName("shops")       val shops: List<PlatformUserShop> = emptyList(),
    @SerializedName("full_name")   val fullName: String? = null,
    @SerializedName("role")        val role: String = "customer",
    @SerializedName("status")      val status: String = "active",
    @SerializedName("verified")    val verified: Boolean = false,
    @SerializedName("platform_admin") val platformAdmin: Boolean = false,
    @SerializedName("balance")     val balance: String? = null,
    @SerializedName("currency")    val currency: String? = null,
    @SerializedName("card_count")  val cardCount: Int = 0,
    @SerializedName("order_count") val orderCount: Int = 0,
    @SerializedName("network_name") val networkName: String? = null,
    @SerializedName("created_at")  val createdAt: String? = null,
    @SerializedName("governorate_id")   val governorateId: String? = null,
    @SerializedName("governorate_name") val governorateName: String? = null,
    @SerializedName("district_id")      val districtId: String? = null,
    @SerializedName("district_name")    val districtName: String? = null,
)
