/*
 * Wraps the JSON transfers array as a list of WalletTransferInfo entries.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class TransfersList(
    @SerializedName("transfers") val transfers: List<WalletTransferInfo> = emptyList()
)
