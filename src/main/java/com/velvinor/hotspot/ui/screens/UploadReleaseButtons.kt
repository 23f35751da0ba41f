package com.velvinor.hotspot.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.data.network.ApiException
import com.velvinor.hotspot.ui.AuthViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The confirm button of [UploadReleaseDialog] — while there's no APK yet (or
 * the picked one is blocked) it reopens the system picker, disabled while a
 * file is being read; otherwise it kicks off the actual upload, enabled once
 * release notes have been typed and no upload is in flight.
 */
@Composable
internal fun UploadReleaseButtons(
    apk: PickedApk?,
    blocker: String?,
    picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    scope: CoroutineScope,
    viewModel: AuthViewModel,
    onClose: (Boolean) -> Unit,
    reading: MutableState<Boolean>,
    progress: MutableState<Float?>,
    notes: MutableState<String>,
    mandatory: MutableState<Boolean>,
    announce: MutableState<Boolean>,
    problem: MutableState<String?>,
) {
    // A picked APK that has a blocker is treated like no APK, so the button falls back to
    // reopening the picker.
    if (apk != null && blocker == null) {
        val canUpload = progress.value == null && notes.value.isNotBlank()
        // Setting progress to 0 before launching disables this button and the cancel button at
        // once, so a double tap can't start two uploads.
        Button(
            onClick = {
                progress.value = 0f
                scope.launch {
                    runCatching {
                        // Progress is sent/total, e.g. 512 of 2048 bytes gives 0.25; an unknown
                        // total of 0 shows 0 instead of dividing by zero.
                        viewModel.platformAdminRepository.uploadRelease(
                            apk = apk.file,
                            appId = apk.packageName,
                            versionCode = apk.versionCode,
                            versionName = apk.versionName,
                            notes = notes.value,
                            mandatory = mandatory.value,
                            announce = announce.value,
                            onProgress = { sent, total ->
                                progress.value = if (total > 0) sent.toFloat() / total else 0f
                            },
                        )
                    }.onSuccess {
                        // The cached copy is deleted only on success; after a failure it stays so
                        // the same file can be retried.
                        apk.file.delete()
                        viewModel.showSuccess("انتشر الإصدار ${it.versionName}.")
                        onClose(true)
                    }.onFailure {
                        // Back to null re-enables both buttons.
                        progress.value = null
                        // رسالة الـ ApiException بتظهر كما هي، وغير كده
                        // رسالة عامة فيها سبب الخطأ.
                        problem.value = (it as? ApiException)?.message
                            ?: "تعذر الرفع: ${it.message ?: "خطأ في الاتصال"}"
                    }
                }
            },
            enabled = canUpload,
        ) { Text("نشر الإصدار") }
    } else {
        Button(
            onClick = {
                picker.launch(
                    arrayOf(
                        "application/vnd.android.package-archive",
                        "application/octet-stream",
                    ),
                )
            },
            enabled = !reading.value,
        ) {
            Text(if (apk == null) "اختيار ملف APK" else "اختر APK آخر")
        }
    }
}
