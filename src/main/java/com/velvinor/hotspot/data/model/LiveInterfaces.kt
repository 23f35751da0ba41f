/*
 * Holds a source label and a list of names, which default to "container" and an empty list.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class LiveInterfaces(
    @SerializedName("source") val source: String = "container",
    @SerializedName("names") val names: List<String> = emptyList(),
)
