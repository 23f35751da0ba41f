/*
 * Maps a linked card's id, username and status, plus an optional router_name, from snake_case JSON
 * keys to Kotlin properties.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class LinkedCardStub(
    @SerializedName("id") val id: String,
    @SerializedName("username") val username: String,
    @SerializedName("router_name") val routerName: String? = null,
    @SerializedName("status") val status: String,
)
