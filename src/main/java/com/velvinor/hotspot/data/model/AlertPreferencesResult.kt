/*
 * Pairs nullable alert preferences with a flag that says whether alert setup is still needed.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class AlertPreferencesResult(
    @SerializedName("alert_preferences")
    val alertPreferences: AlertPreferences? = null,
    @SerializedName("alert_setup_needed")
    val alertSetupNeeded: Boolean = false,
)
