package com.velvinor.hotspot.system

/**
 * All fields count for equality, so any change passes distinctUntilChanged.
 */
data class AndroidNetworkState(
    val key: String?,
    val connected: Boolean,
    val isWifi: Boolean,
    val captivePortal: Boolean,
    val validated: Boolean,
    // Network handle and default gateway; 0/null = absent.
    val handle: Long = 0,
    val gateway: String? = null,
)
