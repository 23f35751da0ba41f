/*
 * Removes a promo banner through the platform admin repository, passing only the banner's id.
 */
package com.velvinor.hotspot.ui.screens

import com.velvinor.hotspot.data.PlatformAdminRepository
import com.velvinor.hotspot.data.PromoBanner

private suspend fun deleteBanner(repository: PlatformAdminRepository, banner: PromoBanner) {
    repository.deletePromoBanner(banner.id)
}
