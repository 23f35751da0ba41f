/*
 * Gson-mapped attention item with kind, title, detail and tone strings, none given a default.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class OwnerAttention(
    @SerializedName("kind") val kind: String,
    @SerializedName("title") val title: String,
    @SerializedName("detail") val detail: String,
    @SerializedName("tone") val tone: String
)
