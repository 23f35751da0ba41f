package com.velvinor.hotspot.security

/**
 * How a payment is confirmed on this device. [key] is what AppSettings stores under
 * "payment_auth"; a key that matches no entry is read back as [None], and the legacy
 * "confirm_payments" = true is read as [Biometric].
 */
enum class PaymentAuth(val key: String) {
    /** No extra confirmation. */
    None("none"),
    /** The device's biometric or screen-lock check. */
    Biometric("biometric"),
    /** The account's personal 4-digit PIN. */
    Pin("pin"),
}
