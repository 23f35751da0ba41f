package com.velvinor.hotspot.data.model

/** A payout account save as the console's dialog reads it: the saved account, or the server's message. */
data class PayoutSaveResult(val data: PayoutAccount?, val error: String?) {
    val isSuccessful: Boolean get() = error == null
}
