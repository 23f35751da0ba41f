/*
 * Hands the repository only the banner's id plus the caller's flag; no other banner field is sent.
 */
package com.velvinor.hotspot.ui.screens

import com.velvinor.hotspot.data.PlatformAdminRepository
import com.velvinor.hotspot.data.PromoBanner

/** يفعّل/يوقف الصورة. */
internal suspend fun setPromoBannerActive(repository: PlatformAdminRepository, banner: PromoBanner, active: Boolean) {
    repository.setPromoBannerActive(banner.id, active)
}
