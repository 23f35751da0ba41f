package com.velvinor.hotspot.ui

/**
 * A request to offer the signed-in [phone] and [password] to the device's password store. It
 * waits in AuthUiState.pendingVaultSave until HotspotApp takes it (and clears it) once.
 */
data class VaultSave(val phone: String, val password: String)
