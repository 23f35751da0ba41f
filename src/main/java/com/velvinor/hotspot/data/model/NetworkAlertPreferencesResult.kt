/*
 * Wraps the one NetworkAlertRule found under the JSON alert_preferences key.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class NetworkAlertPreferencesResult(
    @SerializedName("alert_preferences") val alertPreferences: NetworkAlertRule
)
