/*
 * Holds transfer details that Gson reads from the JSON "transfer" field.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class TransferResult(
    @SerializedName("transfer") val transfer: WalletTransferInfo
)
