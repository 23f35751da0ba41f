/*
 * Bundles one user's detail reply as read through Gson, with a required profile and its wallet,
 * cards, orders, transactions and device keys.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only user has no default; when built in Kotlin, wallet starts as a fresh PlatformWallet and
 * every list starts empty.
 */
data class PlatformUserDetailResult(
    @SerializedName("user") val user: PlatformUserProfile,
    @SerializedName("wallet") val wallet: PlatformWallet = PlatformWallet(),
    @SerializedName("cards") val cards: List<PlatformUserCard> = emptyList(),
    @SerializedName("orders") val orders: List<PlatformUserOrder> = emptyList(),
    @SerializedName("transactions") val transactions: List<PlatformTransaction> = emptyList(),
    @SerializedName("device_keys") val deviceKeys: List<PlatformDeviceKey> = emptyList()
)
