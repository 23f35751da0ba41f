package com.velvinor.hotspot.ui.screens

import com.velvinor.hotspot.data.model.MarketplacePackage
import com.velvinor.hotspot.ui.AuthViewModel

/** Sets (or clears, with `null`) one package's low-stock threshold. */
internal suspend fun updatePackageThreshold(
    model: AuthViewModel,
    mp: MarketplacePackage,
    value: Int?,
    onChanged: () -> Unit,
) {
    runCatching { model.account.setPackageThreshold(mp.id, value) }
        .onSuccess {
            // onChanged runs only on success; no admin list reload happens here.
            onChanged()
            // Only null counts as clearing, so a value of 0 is still shown as a set threshold.
            val msg = if (value != null) "بينبهك لما يوصل مخزون ${mp.name} $value كرت."
                      else "رجعت ${mp.name} على الحد الافتراضي."
            model.showSuccess(msg)
        }.onFailure { model.showError(it.message ?: "تعذر الحفظ.") }
}
