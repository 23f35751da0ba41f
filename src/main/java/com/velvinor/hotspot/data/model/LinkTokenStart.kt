/*
 * Maps a JSON link token string and its expires_in number to Kotlin properties.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class LinkTokenStart(
    @SerializedName("link_token") val linkToken: String,
    @SerializedName("expires_in") val expiresIn: Long,
)
