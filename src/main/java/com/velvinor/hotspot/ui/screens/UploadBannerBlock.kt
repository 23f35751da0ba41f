/*
 * Uploads a new banner's bytes with its title and link through the repository.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.MutableState

import com.velvinor.hotspot.data.PlatformAdminRepository

// يرفع صورة إعلانية جديدة مع عنوانها ورابطها.
private suspend fun uploadBannerBlock(
    repository: PlatformAdminRepository,
    bytes: ByteArray,
    validLink: String?,
    title: MutableState<String>,
) {
    // Reads the title state's current value at call time, and passes validLink through even when
    // it is null.
    repository.uploadPromoBanner(
        bytes,
        title.value,
        validLink,
    )
}
