/*
 * Holds the card-generation flow for one marketplace package as three states: an input form, an
 * in-progress view and a finished result. The shared targetPackage lets callers read the package
 * whichever state is current.
 */
package com.velvinor.hotspot.ui

import com.velvinor.hotspot.data.model.GenerateCardsResult
import com.velvinor.hotspot.data.model.MarketplacePackage
import com.velvinor.hotspot.data.model.UserManagerSnapshot

sealed interface CardGenerationState {
    val targetPackage: MarketplacePackage

    data class Form(
        override val targetPackage: MarketplacePackage,
        val snapshot: UserManagerSnapshot,
        val error: String? = null,
    ) : CardGenerationState

    /**
     * Progress fields default to null, so a Loading can exist before any percentage, detail or job
     * id is available.
     */
    data class Loading(
        override val targetPackage: MarketplacePackage,
        val message: String,
        val percent: Int? = null,
        val detail: String? = null,
        val jobId: String? = null,
        val phase: String = "load",
        val cancelling: Boolean = false,
    ) : CardGenerationState

    data class Done(
        override val targetPackage: MarketplacePackage,
        val result: GenerateCardsResult,
        val saved: Boolean = false,
        val notice: String? = null,
    ) : CardGenerationState
}
