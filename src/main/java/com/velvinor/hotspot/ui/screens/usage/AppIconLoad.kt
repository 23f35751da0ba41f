package com.velvinor.hotspot.ui.screens.usage

import android.graphics.Bitmap

import com.velvinor.hotspot.usage.AppCatalog

/**
 * The icon of the app with [uid], or null if loading it fails.
 */
internal fun loadAppIcon(catalog: AppCatalog, uid: Int): Bitmap? =
    runCatching { catalog.icon(uid) }.getOrNull()
