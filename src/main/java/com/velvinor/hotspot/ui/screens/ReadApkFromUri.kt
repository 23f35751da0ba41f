package com.velvinor.hotspot.ui.screens

import android.content.Context
import android.net.Uri
import android.os.Build
import java.io.File

/**
 * بيكتب الـ URI المختار للكاش وبيقري هويته (packageName و versionCode و
 * versionName) من manifest الـ APK نفسه. لاحقة `-debug` بتتشال من الـ
 * versionName.
 */
internal suspend fun readApkFromUri(context: Context, uri: Uri): Result<PickedApk> = runCatching {
    // Fixed name: each pick overwrites the previous cached copy.
    val tmp = File(context.cacheDir, "release-upload.apk")
    // A null stream fails the Result too.
    context.contentResolver.openInputStream(uri)!!.use { input ->
        tmp.outputStream().use { output -> input.copyTo(output) }
    }
    // getPackageArchiveInfo takes a file path, hence the copy; null means the bytes aren't a
    // parsable APK.
    val info = context.packageManager.getPackageArchiveInfo(tmp.path, 0)
        ?: throw IllegalStateException("الملف مش APK صالح.")
    PickedApk(
        file = tmp,
        packageName = info.packageName,
        versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong(),
        versionName = info.versionName.orEmpty().removeSuffix("-debug"),
        size = tmp.length(),
    )
}
