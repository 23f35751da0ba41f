/*
 * Holds live admin dashboard counters, each read by Gson from the snake_case JSON key named in its
 * SerializedName.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor and keys missing from
 * the JSON stay zero.
 */
data class AdminLive(
    @SerializedName("online_now") val onlineNow: Int = 0,
    @SerializedName("owners_online") val ownersOnline: Int = 0,
    @SerializedName("active_today") val activeToday: Int = 0,
    @SerializedName("active_7d") val active7d: Int = 0,
    @SerializedName("customers") val customers: Int = 0,
    @SerializedName("owners") val owners: Int = 0,
    @SerializedName("new_users_7d") val newUsers7d: Int = 0,
    @SerializedName("networks_unclaimed") val networksUnclaimed: Int = 0,
    @SerializedName("hotspot_sessions_now") val hotspotSessionsNow: Int = 0,
    @SerializedName("cards_available") val cardsAvailable: Int = 0,
    // عدد أجهزة الإشعارات.
    @SerializedName("push_devices") val pushDevices: Int = 0,
)
