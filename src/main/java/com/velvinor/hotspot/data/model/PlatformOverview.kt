/*
 * Summary of platform counts that nests network, router and notification count objects beside flat
 * user and card counts.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to zero or a no-argument counts object, so PlatformOverview() builds an
 * all-zero summary.
 */
data class PlatformOverview(
    @SerializedName("networks") val networks: PlatformNetworkCounts = PlatformNetworkCounts(),
    @SerializedName("users_count") val usersCount: Int = 0,
    @SerializedName("cards_count") val cardsCount: Int = 0,
    @SerializedName("routers") val routers: PlatformRouterCounts = PlatformRouterCounts(),
    @SerializedName("notifications") val notifications: PlatformNotificationCounts = PlatformNotificationCounts()
)
