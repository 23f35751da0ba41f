/*
 * Counts per record kind that a network deletion would remove, read by Gson from snake_case JSON
 * keys into camelCase properties.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Each count defaults to 0 when the class is built in Kotlin without that argument. Cards come as
 * a total plus three state counts (available, reserved, sold), and nothing here ties those counts
 * to cardsTotal. Only cardsAvailable and cardsReserved feed NetworkDeletionPreview.cardsAtRisk, so
 * sold cards are reported but not counted as at risk.
 */
data class NetworkDeletionRemoves(
    @SerializedName("routers")
    val routers: Int = 0,
    @SerializedName("routers_linked")
    val routersLinked: Int = 0,
    @SerializedName("server_tunnels")
    val serverTunnels: Int = 0,
    @SerializedName("radius_integrations")
    val radiusIntegrations: Int = 0,
    @SerializedName("hotspot_cards")
    val hotspotCards: Int = 0,
    @SerializedName("active_sessions")
    val activeSessions: Int = 0,
    @SerializedName("pppoe_accounts")
    val pppoeAccounts: Int = 0,
    @SerializedName("devices")
    val devices: Int = 0,
    @SerializedName("users_detached")
    val usersDetached: Int = 0,
    @SerializedName("memberships")
    val memberships: Int = 0,
    @SerializedName("packages")
    val packages: Int = 0,
    @SerializedName("cards_total")
    val cardsTotal: Int = 0,
    @SerializedName("cards_available")
    val cardsAvailable: Int = 0,
    @SerializedName("cards_reserved")
    val cardsReserved: Int = 0,
    @SerializedName("cards_sold")
    val cardsSold: Int = 0,
    @SerializedName("payment_methods")
    val paymentMethods: Int = 0,
    @SerializedName("domains")
    val domains: Int = 0,
    @SerializedName("network_settings")
    val networkSettings: Int = 0,
    @SerializedName("portal_identity_secret")
    val portalIdentitySecret: Int = 0,
    @SerializedName("alert_preferences")
    val alertPreferences: Int = 0,
    @SerializedName("notifications")
    val notifications: Int = 0,
    @SerializedName("feed_items")
    val feedItems: Int = 0,
    @SerializedName("marketplace_locations")
    val marketplaceLocations: Int = 0,
    @SerializedName("favorites")
    val favorites: Int = 0,
)
