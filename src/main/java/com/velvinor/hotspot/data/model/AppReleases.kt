package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** The uploaded app releases. A missing "releases" key gives an empty list. */
data class AppReleases(
    @SerializedName("releases") val releases: List<AppReleaseItem> = emptyList()
)
