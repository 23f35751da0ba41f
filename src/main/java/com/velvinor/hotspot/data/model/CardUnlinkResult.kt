/*
 * Holds Gson's reading of an unlink response; absent keys leave removed false and cardId null.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class CardUnlinkResult(
    @SerializedName("removed") val removed: Boolean = false,
    @SerializedName("card_id") val cardId: String? = null
)
