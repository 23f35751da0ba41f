/*
 * Suspends on the repository's reorder call, sending only the banner's id and the literal
 * direction "down".
 */
package com.velvinor.hotspot.ui.screens

import com.velvinor.hotspot.data.PlatformAdminRepository
import com.velvinor.hotspot.data.PromoBanner

/** ينزل الصورة لمكانٍ أدنى في الترتيب. */
internal suspend fun movePromoBannerDown(repository: PlatformAdminRepository, banner: PromoBanner) {
    repository.movePromoBanner(banner.id, "down")
}
