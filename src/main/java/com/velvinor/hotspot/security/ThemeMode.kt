package com.velvinor.hotspot.security

/**
 * The app's colour theme. [key] is what AppSettings stores under "theme"; a key that matches no
 * entry is read back as [System].
 */
enum class ThemeMode(val key: String) {
    /** Follows the device's dark-mode setting. */
    System("system"),
    Light("light"),
    Dark("dark"),
}
