package com.velvinor.hotspot.data.network

/**
 * The outcome of asking the provider for a fresh access token.
 *
 * - [Renewed]: a new access token was issued.
 * - [Rejected]: the provider refused the renewal.
 * - [Unreachable]: the provider could not be reached.
 */
sealed interface TokenRenewal {
    data class Renewed(val accessToken: String) : TokenRenewal
    object Rejected : TokenRenewal
    object Unreachable : TokenRenewal
}
