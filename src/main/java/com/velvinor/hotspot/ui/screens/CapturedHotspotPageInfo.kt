/*
 * Holds a captured page's optional title, URL and IP address.
 */
package com.velvinor.hotspot.ui.screens

internal data class CapturedHotspotPageInfo(
    val title: String?,
    val url: String?,
    val ipAddress: String?,
)
