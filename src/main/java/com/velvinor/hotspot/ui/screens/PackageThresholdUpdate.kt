/*
 * Saves one package's low-stock threshold through the account; on success it runs the caller's
 * callback and shows a message, and any exception becomes an error message. Unlike the active
 * toggle, it does not reload the admin package list.
 */
package com.velvinor.hotspot.ui.screens

import com.velvinor.hotspot.data.model.MarketplacePackage
import com.velvinor.hotspot.ui.AuthViewModel

/** Sets (or clears, with `null`) one package's low-stock threshold. */
internal suspend fun updatePackageThreshold(
    model: AuthViewModel,
    networkPackage: MarketplacePackage,
    value: Int?,
    onChanged: () -> Unit,
) {
    runCatching { model.account.setPackageThreshold(networkPackage.id, value) }
        .onSuccess {
            onChanged()
            // A non-null value is put into the message as the threshold; null picks the
            // default-threshold text.
            val message = if (value != null) "بينبهك لما يوصل مخزون ${networkPackage.name} $value كرت."
                      else "رجعت ${networkPackage.name} على الحد الافتراضي."
            model.showSuccess(message)
        }.onFailure { model.showError(it.message ?: "تعذر الحفظ.") }
}
