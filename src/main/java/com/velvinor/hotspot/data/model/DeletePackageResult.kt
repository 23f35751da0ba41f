/*
 * Reports a package deletion: whether the package was deleted or deactivated, with counts of
 * removed and sold cards.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class DeletePackageResult(
    @SerializedName("deleted") val deleted: Boolean,
    @SerializedName("deactivated") val deactivated: Boolean,
    @SerializedName("removed_cards") val removedCards: Int,
    @SerializedName("sold_cards") val soldCards: Int,
)
