/*
 * Starts owner sign-up for a new network and opens the registration OTP screen, keeping the
 * pending trial details in state for verification.
 */
package com.velvinor.hotspot.ui

import com.velvinor.hotspot.auth.AuthInputValidator

internal suspend fun AuthViewModel.startNetworkOwnerRegistration(
    phone: String,
    ownerFullName: String,
    networkName: String,
    networkNameEn: String,
    portalHost: String,
) {
    // The normalized phone is both sent to the repository and stored in state, so the two match.
    val normalizedPhone = AuthInputValidator.normalizePhoneInput(phone)
    val start = repository.startNetworkOwnerRegistration(
        fullName = ownerFullName.trim(),
        networkName = networkName.trim(),
        networkNameEn = networkNameEn.trim(),
        phone = normalizedPhone,
        portalHost = portalHost.trim(),
    )
    // If the start call throws, this update never runs and the current screen stays unchanged.
    state = state.copy(
        screen = AuthScreen.Otp(OtpMode.Register),
        error = null,
        phone = normalizedPhone,
        verificationId = start.verificationId,
        otpDeliveryTarget = start.whatsApp(),
        resendAfterSeconds = start.resendAfter,
        pendingTrialPortalHost = portalHost.trim(),
        pendingTrialRegistration = true,
        pendingTrialNetworkSlug = start.networkSlug,
        pendingTrialNetworkName = networkName.trim(),
        pendingTrialNetworkNameEn = networkNameEn.trim(),
        pendingTrialOwnerFullName = ownerFullName.trim(),
        infoMessage = if (start.whatsApp() != null) null else "تم إرسال رمز التحقق.",
    )
}
