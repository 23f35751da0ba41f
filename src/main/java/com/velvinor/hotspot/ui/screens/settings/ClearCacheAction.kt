/*
 * Empties the app cache directory, then measures it again and reports the freed amount, writing
 * the new size into the shared state so the screen shows it.
 */
package com.velvinor.hotspot.ui.screens.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.usage.formatBytes

internal class ClearCacheAction(
    private val context: Context,
    private val viewModel: AuthViewModel,
    private val cacheSize: MutableState<Long>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val old = cacheSize.value
        // Failures while deleting are swallowed; because the size is measured again, the reported
        // amount covers only what was really removed, e.g. 5,000,000 before and 1,000,000 left
        // reports 4,000,000 bytes.
        runCatching {
            context.cacheDir.listFiles()?.forEach { file ->
                file.deleteRecursively()
            }
        }
        cacheSize.value = cacheBytes(context)
        viewModel.showSuccess(
            "انمسح " + formatBytes(old - cacheSize.value) + " من الملفات المؤقتة."
        )
    }
}
