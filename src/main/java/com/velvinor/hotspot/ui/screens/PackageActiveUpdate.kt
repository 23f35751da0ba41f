/*
 * Calls the account's setPackageActive for one package, and only if that call throws nothing
 * reloads the admin package list, runs the caller's callback and shows a success message. Any
 * exception's message is shown as an error instead, with a fixed fallback text when it has none.
 */
package com.velvinor.hotspot.ui.screens

import com.velvinor.hotspot.data.model.MarketplacePackage
import com.velvinor.hotspot.ui.AuthViewModel

/** Toggles whether a package is on sale. */
internal suspend fun updatePackageActive(
    model: AuthViewModel,
    networkPackage: MarketplacePackage,
    active: Boolean,
    onChanged: () -> Unit,
) {
    runCatching { model.account.setPackageActive(networkPackage.id, active) }
        .onSuccess {
            // Reload the admin package list from the server.
            model.loadAdminPackages()
            onChanged()
            // The success text is chosen by the requested `active` flag, not by anything read back
            // from the server.
            val message = if (active) "رجعت ${networkPackage.name} للبيع."
                      else "انوقف بيع ${networkPackage.name}. الكروت باقية."
            model.showSuccess(message)
        }.onFailure { model.showError(it.message ?: "تعذر التغيير.") }
}
