package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** The list of notices for the owner. */
data class OwnerNotices(
    @SerializedName("notices") val notices: List<OwnerNotice> = emptyList(),
)
