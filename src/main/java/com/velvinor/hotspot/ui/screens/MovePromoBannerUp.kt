/*
 * Mirrors the downward move, sending the banner's id with the literal direction "up" to the same
 * repository call.
 */
package com.velvinor.hotspot.ui.screens

import com.velvinor.hotspot.data.PlatformAdminRepository
import com.velvinor.hotspot.data.PromoBanner

/** يرفع الصورة لمكانٍ أعلى في الترتيب. */
internal suspend fun movePromoBannerUp(repository: PlatformAdminRepository, banner: PromoBanner) {
    repository.movePromoBanner(banner.id, "up")
}
