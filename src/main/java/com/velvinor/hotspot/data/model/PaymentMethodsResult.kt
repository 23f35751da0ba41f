/*
 * Wraps the payment_methods JSON array as a list of PaymentMethod entries.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class PaymentMethodsResult(
    @SerializedName("payment_methods")
    val paymentMethods: List<PaymentMethod> = emptyList()
)
