/*
 * Gson maps a deletion preview for one network into removed, kept and blocked sections.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class NetworkDeletionPreview(
    @SerializedName("network")
    val network: PlatformNetwork,
    @SerializedName("removes")
    val removes: NetworkDeletionRemoves = NetworkDeletionRemoves(),
    @SerializedName("keeps")
    val keeps: NetworkDeletionKeeps = NetworkDeletionKeeps(),
    @SerializedName("blocks")
    val blocks: NetworkDeletionBlocks = NetworkDeletionBlocks(),
) {
    /**
     * Sums available and reserved cards, excluding sold; 3 plus 2 gives 5.
     */
    val cardsAtRisk: Int
        get() = removes.cardsAvailable + removes.cardsReserved
}
