package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** An alert that a portal observation raised on the server. */
data class RaisedAlert(
    @SerializedName("id") val id: String = ""
)
