package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * محفظة المنصّة {balance, currency}. اسم الحقل = مفتاح JSON.
 */
data class PlatformWallet(
    @SerializedName("balance") val balance: String = "0.00",
    @SerializedName("currency") val currency: String = "YER",
)
