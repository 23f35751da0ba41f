/*
 * Names one database table and its size in bytes, read by Gson.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class ServerTable(
    @SerializedName("name") val name: String,
    @SerializedName("bytes") val bytes: Double = 0.0,
)
