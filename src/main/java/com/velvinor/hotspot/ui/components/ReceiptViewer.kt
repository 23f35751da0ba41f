package com.velvinor.hotspot.ui.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows the receipt attached to a top-up request.
 *
 * The bytes come from [loadBytes] once per [requestId]; a null result, or a load that throws,
 * shows a short notice instead of the image. Only images are drawn: when [mimeType] names some
 * other type the bytes are not fetched at all. Tapping the image opens it on a dark full-screen
 * view that is marked secure, so the receipt stays out of screenshots there too.
 */
@Composable
fun ReceiptViewer(
    requestId: String,
    mimeType: String?,
    loadBytes: suspend () -> ByteArray?,
) {
    val muted = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f)
    // A missing type is tried as an image, since most receipts are photos.
    val isImage = mimeType == null || mimeType.startsWith("image/")
    var image by remember(requestId) { mutableStateOf<ImageBitmap?>(null) }
    var loading by remember(requestId) { mutableStateOf(isImage) }
    var enlarged by remember(requestId) { mutableStateOf(false) }

    // Keyed on the request only: loadBytes is rebuilt by the caller whenever the request changes,
    // so a new lambda for the same request does not fetch again.
    LaunchedEffect(requestId) {
        if (!isImage) return@LaunchedEffect
        loading = true
        image = withContext(Dispatchers.Default) {
            runCatching {
                loadBytes()?.let { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }
            }.getOrNull()
        }
        loading = false
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.55f)),
    ) {
        val shown = image
        when {
            loading -> Box(Modifier.fillMaxWidth().padding(36.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(30.dp), color = MaterialTheme.colorScheme.primary, strokeWidth = 3.dp)
            }
            shown != null -> Image(
                bitmap = shown,
                contentDescription = "صورة السند",
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .clickable { enlarged = true },
            )
            else -> Text(
                text = if (isImage) "تعذّر تحميل صورة السند." else "السند ملف من نوع $mimeType ولا يُعرض هنا.",
                color = muted,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp, horizontal = 16.dp),
            )
        }
    }

    val full = image
    if (enlarged && full != null) {
        Dialog(
            onDismissRequest = { enlarged = false },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                securePolicy = SecureFlagPolicy.SecureOn,
            ),
        ) {
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                Image(
                    bitmap = full,
                    contentDescription = "صورة السند",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize(),
                )
                TextButton(
                    onClick = { enlarged = false },
                    modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(12.dp),
                    content = ReceiptViewerLabels.closeLabel,
                )
            }
        }
    }
}
