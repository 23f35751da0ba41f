/*
 * Two OTP modes, Register and ForgotPassword, held as plain enum values.
 */
package com.velvinor.hotspot.ui

enum class OtpMode { Register, ForgotPassword }
