package com.velvinor.hotspot.ui.screens.usage

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.velvinor.hotspot.usage.AppCatalog

/**
 * The icon of the app with [uid], or null if loading it fails.
 */
internal fun loadAppIcon(catalog: AppCatalog, uid: Int): Bitmap? =
    runCatching { catalog.icon(uid) }.getOrNull()

/** The icon of the app with [uid], loaded once per catalog and uid; null without a catalog. */
@Composable
internal fun rememberAppIcon(catalog: AppCatalog?, uid: Int): Bitmap? =
    remember(catalog, uid) { catalog?.let { loadAppIcon(it, uid) } }
