/*
 * Provides an admin screen section for listing, uploading and deleting promo banners, backed by
 * the repository and a set of remembered state holders shared across its helpers. On first
 * composition it loads banners and the active limit, then an image picked through the system
 * content picker is staged and confirmed in a details dialog before upload. Upload and delete both
 * go through act, which toggles the shared busy flag, posts a success or error message, and
 * reloads the list on success. BannerThumb loads each banner's bitmap asynchronously and shows a
 * skeleton until it arrives.
 */
package com.velvinor.hotspot.ui.screens

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.PlatformAdminRepository
import com.velvinor.hotspot.data.PromoBanner
import com.velvinor.hotspot.data.PromoBanners
import com.velvinor.hotspot.data.network.ApiException
import com.velvinor.hotspot.ui.components.AppTextField
import com.velvinor.hotspot.ui.components.SkeletonBlock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AdminPromoBanners(
    repository: PlatformAdminRepository,
    containerColor: Color,
    textColor: Color,
    mutedColor: Color,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the last loaded list; it keeps its old contents while a reload runs, so the skeleton
    // shows only when it is empty.
    val banners = remember { mutableStateOf<List<PromoBanner>>(emptyList()) }
    // Holds 10 until the first successful load replaces it with the repository's maxActive.
    val maxActive = remember { mutableStateOf(10) }
    val loading = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    // Holds the message text and an isError flag, or null when nothing is shown; each new
    // operation clears or overwrites it.
    val message = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // Holds image bytes that are awaiting the details dialog; a non-null value is what opens that
    // dialog.
    val pendingImage = remember { mutableStateOf<ByteArray?>(null) }
    val confirmDelete = remember { mutableStateOf<PromoBanner?>(null) }

    // Runs the fetch in the remembered scope; on failure the current list and limit stay as they
    // were and only an error message is set.
    fun reload() {
        scope.launch {
            loading.value = true
            runCatching { repository.promoBanners() }
                .onSuccess { result ->
                    banners.value = result.banners
                    maxActive.value = result.maxActive
                }
                .onFailure { message.value = errorText(it, "تعذر تحميل الصور.") to true }
            loading.value = false
        }
    }

    // The Unit key makes this run once per entry into composition, not on each recomposition.
    LaunchedEffect(Unit) { reload() }

    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            busy.value = true
            message.value = null
            val bytes = compressPromoImage(context, uri)
            // A null result from compressPromoImage is reported as an error and nothing is staged,
            // so no dialog opens.
            if (bytes == null) {
                message.value = "تعذر قراءة الصورة أو استقبال مستنداً." to true
            } else {
                pendingImage.value = bytes
            }
            busy.value = false
        }
    }

    Text(
        "الصور المفعّلة تظهر لكل المستخدمين في الواجهة الرئيسية وتتبدل كل 5 ثواني. المقاس المناسب عرض أكبر من الطول (مثل 1080×600). التطبيق يصغّر الصورة تلقائياً قبل الرفع.",
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        color = mutedColor,
        fontSize = 13.sp,
        textAlign = TextAlign.Start,
    )

    message.value?.let { (text, isError) ->
        Surface(
            modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
            shape = RoundedCornerShape(12.dp),
            color = (if (isError) Color(0xFFFF5C7A) else containerColor).copy(alpha = 0.14f),
        ) { Text(text, Modifier.padding(12.dp), color = textColor, fontSize = 13.sp) }
    }

    // Counts only active banners against the limit; inactive ones do not block uploads.
    val active = banners.value.count { it.isActive }
    Button(
        onClick = { launcher.launch("image/*") },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value && active < maxActive.value,
    ) {
        Text(
            when {
                busy.value -> "جاري الرفع..."
                active >= maxActive.value -> "وصلت للحد الأقصى ($active من ${maxActive.value})"
                else -> "➕ رفع صورة إعلانية"
            },
        )
    }
    Spacer(Modifier.height(12.dp))

    // Returning here also skips both dialogs below until the first load yields banners or finishes
    // empty.
    if (loading.value && banners.value.isEmpty()) {
        SkeletonBlock(Modifier.fillMaxWidth(), 120)
        return
    }
    if (banners.value.isEmpty()) {
        Text("ما فيه صور إعلانية بعد.", color = mutedColor, fontSize = 14.sp)
    }

    banners.value.forEachIndexed { index, banner ->
        Surface(
            modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        ) {
            // Passes the shared state holders so each row's actions update the same busy flag,
            // message, list and delete confirmation as this screen.
            BannerRow(
                banner, index, scope, repository, textColor, containerColor, mutedColor,
                busy, message, loading, banners, maxActive, confirmDelete,
            )
        }
    }

    pendingImage.value?.let { bytes ->
        val title = remember { mutableStateOf("") }
        val link = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { pendingImage.value = null },
            confirmButton = {
                TextButton(onClick = {
                    // يُرسل الرابط فقط إذا بدأ بـ http:// أو https://
                    val safeLink = link.value.takeIf { it.startsWith("https://") || it.startsWith("http://") }
                    pendingImage.value = null
                    act(scope, busy, message, ::reload,
                        "تم رفع الصورة، وبتظهر للمستخدمين خلال دقائق.",
                    ) {
                        repository.uploadPromoBanner(
                            image = bytes,
                            title = title.value.trim().ifBlank { "إعلان" },
                            linkUrl = safeLink,
                        )
                    }
                }) { Text("رفع") }
            },
            dismissButton = { TextButton(onClick = { pendingImage.value = null }) { Text("إلغاء") } },
            title = { Text("بيانات الصورة") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Integer division truncates, so 150000 bytes displays as 146 KB.
                    Text("الحجم بعد التصغير: ${bytes.size / 1024} KB", color = mutedColor, fontSize = 13.sp)
                    Spacer(Modifier.height(10.dp))
                    AppTextField(title.value, { title.value = it.take(80) }, "اسم للصورة (اختياري)")
                    Spacer(Modifier.height(10.dp))
                    // Input is capped at 500 characters and trimmed on every keystroke, so leading
                    // or trailing spaces never reach the prefix check.
                    AppTextField(link.value, { link.value = it.take(500).trim() }, "رابط عند الضغط (اختياري)")
                }
            },
        )
    }

    confirmDelete.value?.let { banner ->
        AlertDialog(
            onDismissRequest = { confirmDelete.value = null },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete.value = null
                    act(scope, busy, message, ::reload, "تم الحذف.") {
                        // Deletes by id; on success act posts the done message and reloads the
                        // list.
                        repository.deletePromoBanner(banner.id)
                    }
                }) { Text("حذف", color = Color(0xFFFF6B7A)) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = null }) { Text("إلغاء") } },
            title = { Text("حذف الصورة الإعلانية") },
            text = { Text("تختفي عن كل المستخدمين فوراً.") },
        )
    }
}

/**
 * Only a non-blank ApiException message is shown; any other error, or an empty message, uses the
 * fallback.
 */
internal fun errorText(error: Throwable, fallback: String): String =
    (error as? ApiException)?.message?.takeIf { it.isNotBlank() } ?: fallback

internal fun act(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<Pair<String, Boolean>?>,
    reload: () -> Unit,
    done: String,
    block: suspend () -> Unit,
) {
    // Launching in the caller's scope lets click handlers return at once, and busy stays true
    // until the block ends whether it succeeds or fails.
    scope.launch {
        busy.value = true
        message.value = null
        runCatching { block() }
            .onSuccess { message.value = done to false; reload() }
            .onFailure { message.value = errorText(it, "تعذرت العملية.") to true }
        busy.value = false
    }
}

@Composable
internal fun BannerThumb(banner: PromoBanner) {
    val context = LocalContext.current
    // Keyed on id and version, so a changed version reloads the image; the value stays null until
    // PromoBanners.image returns.
    val bitmap by produceState<Bitmap?>(null, banner.id, banner.version) {
        value = PromoBanners.image(context, banner, 720)
    }
    Box(
        Modifier.fillMaxWidth().height(110.dp).clip(RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Copying the delegated value to a local lets the null check smart-cast it for the Image
        // call.
        val direct = bitmap
        if (direct != null) Image(
            bitmap = direct.asImageBitmap(),
            contentDescription = banner.title,
            modifier = Modifier.fillMaxWidth().height(110.dp),
            contentScale = ContentScale.Crop,
        ) else SkeletonBlock(Modifier.fillMaxWidth(), 110)
    }
}
