/*
 * Suspends while readBytes loads the bytes behind a picked receipt Uri.
 */
package com.velvinor.hotspot.ui.screens

import android.content.Context
import android.net.Uri

internal suspend fun pickReceiptBytes(uri: Uri, context: Context): ByteArray = readBytes(uri, context)
