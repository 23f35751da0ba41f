package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * متجر المستخدم على المنصّة (اسم المتجر + اسم الشبكة). اسم الحقل = مفتاح JSON.
 */
data class PlatformUserShop(
    @SerializedName("shop_name") val shopName: String? = null,
    @SerializedName("network_name") val networkName: String? = null,
)
