/*
 * Holds one network's app configuration, read by Gson from snake_case JSON keys through the
 * SerializedName annotations.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * networkSlug, networkName, timezone, hotspotUrl and networkProbeUrl are non-null with no default,
 * while every other field is optional; knownHotspotUrls may be null rather than an empty list.
 */
data class ClientAppConfig(
    @SerializedName("network_id") val networkId: String? = null,
    @SerializedName("network_slug") val networkSlug: String,
    @SerializedName("network_name") val networkName: String,
    @SerializedName("timezone") val timezone: String,
    @SerializedName("hotspot_url") val hotspotUrl: String,
    @SerializedName("network_probe_url") val networkProbeUrl: String,
    @SerializedName("support_domain") val supportDomain: String? = null,
    @SerializedName("primary_color") val primaryColor: String? = null,
    @SerializedName("logo_url") val logoUrl: String? = null,
    @SerializedName("support_text") val supportText: String? = null,
    @SerializedName("support_phone") val supportPhone: String? = null,
    @SerializedName("notifications_enabled") val notificationsEnabled: Boolean = true,
    @SerializedName("known_hotspot_urls") val knownHotspotUrls: List<String>? = null,
)
