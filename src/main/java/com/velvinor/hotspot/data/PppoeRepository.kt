/*
 * Wraps the backend's home-subscription and PPPoE account endpoints as suspend functions, each of
 * which passes a path, optional body, optional HTTP method and response class to
 * ApiClient.request. Every public call reads the saved access token through accessToken() before
 * the request is made, so with no stored session it throws before any network call. Usernames and
 * challenge answers are trimmed and passwords are sent untouched. Optional fields are put into the
 * body only when present, and for some fields only when non-blank. The class keeps no state beyond
 * the injected client and token store.
 */
package com.velvinor.hotspot.data

import com.velvinor.hotspot.data.model.AlertPreferencesResult
import com.velvinor.hotspot.data.model.CardUsageResult
import com.velvinor.hotspot.data.model.IdentifyCardResult
import com.velvinor.hotspot.data.model.PppoeAccountSummary
import com.velvinor.hotspot.data.model.PppoeAccountsListResult
import com.velvinor.hotspot.data.model.PppoeCurrentAccountResult
import com.velvinor.hotspot.data.model.PppoeLinkResult
import com.velvinor.hotspot.data.model.SubscriptionChallenge
import com.velvinor.hotspot.data.model.SubscriptionNetworksResult
import com.velvinor.hotspot.data.model.SubscriptionRenewalResult
import com.velvinor.hotspot.data.model.SubscriptionSignInResult
import com.velvinor.hotspot.data.network.ApiClient
import com.velvinor.hotspot.security.SecureTokenStore

class PppoeRepository(
    private val api: ApiClient,
    private val tokenStore: SecureTokenStore,
) {
    /**
     * Sends no body and no method, so the method is whatever ApiClient uses by default.
     */
    suspend fun subscriptionNetworks(): SubscriptionNetworksResult = api.request(
        path = "/home-subscription/networks",
        accessToken = accessToken(),
        responseType = SubscriptionNetworksResult::class.java,
    )

    /**
     * This is the only method here that fetches a challenge, and signIn needs a challenge id and
     * answer.
     */
    suspend fun challenge(): SubscriptionChallenge = api.request(
        path = "/home-subscription/challenge",
        accessToken = accessToken(),
        responseType = SubscriptionChallenge::class.java,
    )

    /**
     * Only username and challengeAnswer are trimmed, so spaces at either end of the password are
     * kept.
     */
    suspend fun signIn(
        networkId: String,
        username: String,
        password: String,
        challengeId: String,
        challengeAnswer: String,
    ): SubscriptionSignInResult = api.request(
        path = "/home-subscription/sign-in",
        accessToken = accessToken(),
        body = mapOf(
            "network_id" to networkId,
            "username" to username.trim(),
            "password" to password,
            "challenge_id" to challengeId,
            "challenge_answer" to challengeAnswer.trim(),
        ),
        responseType = SubscriptionSignInResult::class.java,
    )

    /**
     * The candidates list is sent as given, even when it is empty.
     */
    suspend fun identifyCard(
        username: String,
        candidates: List<String>,
        networkId: String?,
        networkName: String?,
    ): IdentifyCardResult = api.request(
        path = "/home-subscription/identify-card",
        accessToken = accessToken(),
        body = buildMap {
            put("username", username.trim())
            put("candidates", candidates)
            // The network id is not trimmed, only dropped when blank: "  " is left out, while " a1
            // " is sent with its spaces.
            networkId?.takeIf { it.isNotBlank() }?.let { put("network_id", it) }
            // The network name is trimmed first, so "  Home  " is sent as "Home" and a name of
            // only spaces is left out.
            networkName?.trim()?.takeIf { it.isNotBlank() }?.let { put("network_name", it) }
        },
        responseType = IdentifyCardResult::class.java,
    )

    /**
     * The alert and threshold parameters default to null, so a caller that only wants usage sends
     * none of those keys.
     */
    suspend fun cardUsage(
        username: String,
        password: String,
        networkId: String?,
        networkName: String?,
        alertsWhatsapp: Boolean? = null,
        alertsApp: Boolean? = null,
        dataThresholdBytes: Long? = null,
        timeThresholdSeconds: Long? = null,
    ): CardUsageResult = api.request(
        path = "/home-subscription/usage",
        accessToken = accessToken(),
        body = buildMap {
            put("username", username.trim())
            put("password", password)
            networkId?.takeIf { it.isNotBlank() }?.let { put("network_id", it) }
            networkName?.trim()?.takeIf { it.isNotBlank() }?.let { put("network_name", it) }
            // Only null is skipped, so an explicit false is still sent.
            alertsWhatsapp?.let { put("alerts_whatsapp", it) }
            alertsApp?.let { put("alerts_app", it) }
            // Out-of-range thresholds are left out; the byte threshold is sent as a string.
            dataThresholdBytes
                ?.takeIf { it in 1L..<1_000_000_000_000_000L }
                ?.let { put("data_threshold_bytes", it.toString()) }
            // The time threshold is kept only from 60 up to 31,536,000 inclusive and is sent as a
            // number: 59 is dropped and 31,536,000 is kept.
            timeThresholdSeconds
                ?.takeIf { it in 60L..<31_536_001L }
                ?.let { put("time_threshold_seconds", it) }
        },
        responseType = CardUsageResult::class.java,
    )

    /**
     * Unlike the other methods, networkId goes into the body even when it is null. The response is
     * parsed as a raw Map and then discarded.
     */
    suspend fun forgetCardHolder(networkId: String?, username: String) {
        api.request<Map<*, *>>(
            path = "/home-subscription/usage/forget",
            accessToken = accessToken(),
            body = mapOf(
                "network_id" to networkId,
                "username" to username.trim(),
            ),
            responseType = Map::class.java,
        )
    }

    /**
     * resellerId is left out only when it is null, so a blank string is still sent. networkId and
     * packageId are not trimmed.
     */
    suspend fun renew(
        networkId: String,
        username: String,
        packageId: String,
        resellerId: String? = null,
    ): SubscriptionRenewalResult = api.request(
        path = "/home-subscription/renew",
        accessToken = accessToken(),
        body = buildMap {
            put("network_id", networkId)
            put("username", username.trim())
            put("package_id", packageId)
            resellerId?.let { put("reseller_id", it) }
        },
        responseType = SubscriptionRenewalResult::class.java,
    )

    /**
     * Username is trimmed and password is sent unchanged, matching signIn and cardUsage.
     */
    suspend fun link(
        username: String,
        password: String,
    ): PppoeLinkResult = api.request(
        path = "/pppoe-accounts/link",
        accessToken = accessToken(),
        body = mapOf(
            "username" to username.trim(),
            "password" to password,
        ),
        responseType = PppoeLinkResult::class.java,
    )

    suspend fun list(): PppoeAccountsListResult = api.request(
        path = "/pppoe-accounts",
        accessToken = accessToken(),
        responseType = PppoeAccountsListResult::class.java,
    )

    suspend fun current(): PppoeCurrentAccountResult = api.request(
        path = "/pppoe-accounts/current",
        accessToken = accessToken(),
        responseType = PppoeCurrentAccountResult::class.java,
    )

    /**
     * accountId is placed into the path exactly as given. An empty body map is sent rather than no
     * body.
     */
    suspend fun refresh(accountId: String): PppoeAccountSummary = api.request(
        path = "/pppoe-accounts/$accountId/refresh",
        accessToken = accessToken(),
        body = emptyMap<String, Any>(),
        responseType = PppoeAccountSummary::class.java,
    )

    suspend fun setCurrent(accountId: String): PppoeCurrentAccountResult = api.request(
        path = "/pppoe-accounts/$accountId/set-current",
        accessToken = accessToken(),
        body = emptyMap<String, Any>(),
        responseType = PppoeCurrentAccountResult::class.java,
    )

    /**
     * Reads from the same path that updateAlertPreferences and disableAlertPreferences write to
     * with PUT.
     */
    suspend fun alertPreferences(accountId: String): AlertPreferencesResult = api.request(
        path = "/pppoe-accounts/$accountId/alert-preferences",
        accessToken = accessToken(),
        responseType = AlertPreferencesResult::class.java,
    )

    /**
     * Always switches both data and time alerts on. The byte threshold arrives here already as a
     * string and, unlike in cardUsage, is not range-checked.
     */
    suspend fun updateAlertPreferences(
        accountId: String,
        dataThresholdBytes: String,
        timeThresholdSeconds: Long,
        channels: List<String>? = null,
    ): AlertPreferencesResult = api.request(
        path = "/pppoe-accounts/$accountId/alert-preferences",
        accessToken = accessToken(),
        method = "PUT",
        body = buildMap {
            put("data_alert_enabled", true)
            put("data_threshold_bytes", dataThresholdBytes)
            put("time_alert_enabled", true)
            put("time_threshold_seconds", timeThresholdSeconds)
            // Channels are left out only when null, so an empty list is still sent.
            channels?.let { put("channels", it) }
        },
        responseType = AlertPreferencesResult::class.java,
    )

    /**
     * Map::class.java is a raw Class, so the cast only satisfies the compiler. Key and value types
     * are not checked at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun unlink(accountId: String): Map<String, Any> = api.request(
        path = "/pppoe-accounts/$accountId/link",
        accessToken = accessToken(),
        method = "DELETE",
        responseType = Map::class.java as Class<Map<String, Any>>,
    )

    /**
     * Sends only the two disable flags, leaving out thresholds and channels.
     */
    suspend fun disableAlertPreferences(accountId: String): AlertPreferencesResult = api.request(
        path = "/pppoe-accounts/$accountId/alert-preferences",
        accessToken = accessToken(),
        method = "PUT",
        body = mapOf(
            "data_alert_enabled" to false,
            "time_alert_enabled" to false,
        ),
        responseType = AlertPreferencesResult::class.java,
    )

    /**
     * Loads the token from the store on every call. If nothing is stored, error() throws
     * IllegalStateException and no request is made.
     */
    private fun accessToken(): String = tokenStore.load()?.accessToken ?: error("تسجيل الدخول مطلوب.")
}
