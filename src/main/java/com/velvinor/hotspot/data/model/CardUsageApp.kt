/*
 * Holds one app's traffic on a card as Gson reads it. Byte counts stay unparsed strings and are
 * null when absent, while packageName and label default to empty strings.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class CardUsageApp(
    @SerializedName("package") val packageName: String = "",
    @SerializedName("label") val label: String = "",
    @SerializedName("download_bytes") val downloadBytes: String? = null,
    @SerializedName("upload_bytes") val uploadBytes: String? = null,
    @SerializedName("total_bytes") val totalBytes: String? = null
)
