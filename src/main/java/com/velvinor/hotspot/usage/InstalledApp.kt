package com.velvinor.hotspot.usage

/** An application known to the device. */
data class InstalledApp(
    val uid: Int,              // Linux UID of the app
    val packageName: String,
    /** The app's human-readable name. */
    val label: String,
    val isSystem: Boolean,
    /** Whether the app can use the internet; true unless stated otherwise. */
    val canUseInternet: Boolean = true,
)
