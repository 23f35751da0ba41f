/*
 * Downloads an image from a URL and decodes it with BitmapFactory, closing the stream afterwards;
 * any exception or undecodable data yields null.
 */
package com.velvinor.hotspot.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.URL

internal suspend fun loadLogoBitmap(url: String): Bitmap? = runCatching {
    URL(url).openStream().use { stream -> BitmapFactory.decodeStream(stream) }
}.getOrNull()
