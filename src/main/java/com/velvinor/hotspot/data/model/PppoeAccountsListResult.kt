/*
 * Holds a list of PPPoE account summaries, defaulting to an empty list.
 */
package com.velvinor.hotspot.data.model

data class PppoeAccountsListResult(
    val accounts: List<PppoeAccountSummary> = emptyList()
)
