/*
 * Holds a captured hotspot username, an optional password and a list of typed strings.
 */
package com.velvinor.hotspot.ui.screens

internal data class CapturedHotspotCredentials(
    val username: String,
    val password: String?,
    val typed: List<String> = emptyList(),
)
