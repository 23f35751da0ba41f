/*
 * Pairs an APK file with its package name, version code, version name and size.
 */
package com.velvinor.hotspot.ui.screens

import java.io.File

internal data class PickedApk(
    val file: File,
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val size: Long,
)
