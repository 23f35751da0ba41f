package com.velvinor.hotspot.ui.screens.owner

import com.velvinor.hotspot.data.model.PeriodStatement
import com.velvinor.hotspot.data.model.ResellerItem
import com.velvinor.hotspot.ui.AuthViewModel

/** Loads the owner's statement for reseller [r] over the given period. */
class OwnerStatementFetcher(
    private val viewModel: AuthViewModel,
    private val r: ResellerItem,
) {
    /**
     * Null [from] or [to] are passed on to ownerStatement as they are.
     */
    suspend fun fetch(from: String?, to: String?): PeriodStatement =
        viewModel.account.ownerStatement(r.id, from, to)
}
