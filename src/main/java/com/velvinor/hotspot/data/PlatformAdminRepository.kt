/*
 * Wraps the platform-admin endpoints of the server behind suspend functions. Every public call
 * loads the bearer token from SecureTokenStore through accessToken() at call time. It then builds
 * a path, an optional query string and an optional body map, and hands them to ApiClient.request,
 * postMultipart or uploadFileRequest, which decode the reply into the declared model type. The
 * repository keeps no cached state, so calls can happen in any order. Optional inputs are left out
 * of bodies and queries when null (often also when blank), so the server only sees the fields the
 * caller supplied. The last methods wrap calls into NetworkResult so a screen gets a message to
 * show instead of an exception.
 */
package com.velvinor.hotspot.data

import com.velvinor.hotspot.data.model.AccEntry
import com.velvinor.hotspot.data.model.AccJournal
import com.velvinor.hotspot.data.model.AccNetworks
import com.velvinor.hotspot.data.model.AccPosition
import com.velvinor.hotspot.data.model.AccStatement
import com.velvinor.hotspot.data.model.AccSummary
import com.velvinor.hotspot.data.model.ActivityRow
import com.velvinor.hotspot.data.model.AdminDashboard
import com.velvinor.hotspot.data.model.AdminSearchResult
import com.velvinor.hotspot.data.model.AppReleaseItem
import com.velvinor.hotspot.data.model.AppReleases
import com.velvinor.hotspot.data.model.NetworkCardExport
import com.velvinor.hotspot.data.model.NetworkDeletionPreview
import com.velvinor.hotspot.data.model.NetworkFinance
import com.velvinor.hotspot.data.model.OwnerMessageResult
import com.velvinor.hotspot.data.model.PlatformActionResult
import com.velvinor.hotspot.data.model.PlatformAdminIdentity
import com.velvinor.hotspot.data.model.PlatformEvents
import com.velvinor.hotspot.data.model.PlatformEventsSummary
import com.velvinor.hotspot.data.model.PlatformHealth
import com.velvinor.hotspot.data.model.PlatformLedgerPage
import com.velvinor.hotspot.data.model.PlatformNetworkCreated
import com.velvinor.hotspot.data.model.PlatformNetworksResult
import com.velvinor.hotspot.data.model.PlatformOrdersPage
import com.velvinor.hotspot.data.model.PlatformOverview
import com.velvinor.hotspot.data.model.PlatformProfit
import com.velvinor.hotspot.data.model.PlatformUserDetailResult
import com.velvinor.hotspot.data.model.PlatformUsersPage
import com.velvinor.hotspot.data.model.ServerActionOne
import com.velvinor.hotspot.data.model.ServerActions
import com.velvinor.hotspot.data.model.ServerLive
import com.velvinor.hotspot.data.model.ServerLogPage
import com.velvinor.hotspot.data.model.ServerSnapshot
import com.velvinor.hotspot.data.model.SubscriptionLockoutsResult
import com.velvinor.hotspot.data.model.TopupAlerts
import com.velvinor.hotspot.data.model.TwoFactorSetup
import com.velvinor.hotspot.data.model.TwoFactorStatus
import com.velvinor.hotspot.data.network.ApiClient
import com.velvinor.hotspot.data.network.MultipartFilePart
import com.velvinor.hotspot.security.SecureTokenStore
import java.io.File
import java.net.URLEncoder

/**
 * Holds only the ApiClient and the token store; the token is read fresh on each call, so a token
 * that is replaced or cleared in the store takes effect on the next request.
 */
class PlatformAdminRepository(
    private val api: ApiClient,
    private val tokenStore: SecureTokenStore
) {
    suspend fun me(): PlatformAdminIdentity =
        api.request("/platform/me", accessToken = accessToken())

    suspend fun twoFactorStatus(): TwoFactorStatus =
        api.request("/platform/2fa", accessToken = accessToken())

    /**
     * Setup sends the account password, while enable and verify below send only the one-time code;
     * all three go to separate paths.
     */
    suspend fun twoFactorSetup(password: String): TwoFactorSetup =
        api.request("/platform/2fa/setup", mapOf("password" to password), accessToken = accessToken())

    suspend fun twoFactorEnable(code: String): TwoFactorStatus =
        api.request("/platform/2fa/enable", mapOf("code" to code), accessToken = accessToken())

    suspend fun twoFactorVerify(code: String): TwoFactorStatus =
        api.request("/platform/2fa/verify", mapOf("code" to code), accessToken = accessToken())

    suspend fun dashboard(): AdminDashboard =
        api.request("/platform/dashboard", accessToken = accessToken())

    /**
     * The query is trimmed and then form-encoded, so spaces become plus signs; for example "  ali
     * x " is sent as q=ali+x, and an empty query still sends "q=".
     */
    suspend fun search(query: String): AdminSearchResult =
        api.request("/platform/search?q=" + URLEncoder.encode(query.trim(), "UTF-8"), accessToken = accessToken())

    suspend fun overview(): PlatformOverview =
        api.request("/platform/overview", accessToken = accessToken())

    suspend fun networks(): PlatformNetworksResult =
        api.request("/platform/networks", accessToken = accessToken())

    suspend fun createNetwork(
        name: String,
        ownerPhone: String,
        ownerPassword: String,
        ownerName: String? = null,
        portalHost: String? = null,
        governorateId: String? = null,
        districtId: String? = null,
        coverageAreas: List<String> = emptyList()
    ): PlatformNetworkCreated =
        api.request(
            "/platform/networks",
            body = buildMap<String, Any?> {
                // The name and phone are trimmed, but the owner password is sent exactly as typed
                // so that leading or trailing spaces stay part of it.
                put("name", name.trim())
                put("owner_phone", ownerPhone.trim())
                put("owner_password", ownerPassword)
                // The owner name and portal host are omitted when null or blank. The region ids
                // are omitted only when null, so an empty string would still be sent, and coverage
                // areas are omitted when the list is empty.
                if (!ownerName.isNullOrBlank()) put("owner_name", ownerName.trim())
                if (!portalHost.isNullOrBlank()) put("portal_host", portalHost.trim())
                if (governorateId != null) put("governorate_id", governorateId)
                if (districtId != null) put("district_id", districtId)
                if (coverageAreas.isNotEmpty()) put("coverage_areas", coverageAreas)
            },
            accessToken = accessToken()
        )

    suspend fun users(
        query: String? = null,
        page: Int = 1,
        governorateId: String? = null,
        districtId: String? = null
    ): PlatformUsersPage {
        // A null query and a blank query both collapse to "", which drops the query parameter
        // entirely rather than sending an empty filter.
        val trimmed = query?.trim().orEmpty()
        // The page is always present. For example, users("  a b ", 2, "7", null) builds
        // /platform/users?page=2&query=a+b&governorate_id=7.
        val path = buildString {
            append("/platform/users?page=")
            append(page)
            if (trimmed.isNotEmpty()) {
                append("&query=")
                append(URLEncoder.encode(trimmed, "UTF-8"))
            }
            // The region ids are appended as given, unlike the text query, which is URL-encoded
            // above.
            if (governorateId != null) append("&governorate_id=").append(governorateId)
            if (districtId != null) append("&district_id=").append(districtId)
        }
        return api.request(path, accessToken = accessToken())
    }

    suspend fun user(userId: String): PlatformUserDetailResult =
        api.request("/platform/users/$userId", accessToken = accessToken())

    suspend fun createUser(
        phone: String,
        password: String,
        fullName: String?,
        role: String,
        governorateId: String? = null,
        districtId: String? = null
    ): Map<String, Any?> =
        api.request(
            "/platform/users",
            body = buildMap<String, Any?> {
                put("phone", phone.trim())
                put("password", password)
                put("role", role)
                // Every user created here is sent with status ACTIVE; the caller cannot pick
                // another starting status through this method.
                put("status", "ACTIVE")
                if (!fullName.isNullOrBlank()) put("full_name", fullName.trim())
                if (governorateId != null) put("governorate_id", governorateId)
                if (districtId != null) put("district_id", districtId)
            },
            accessToken = accessToken()
        )

    /**
     * This is a partial update: a null argument leaves that field out of the PATCH body, so an
     * all-null call sends an empty map.
     */
    suspend fun updateUser(
        userId: String,
        fullName: String? = null,
        phone: String? = null,
        role: String? = null,
        status: String? = null,
        governorateId: String? = null,
        districtId: String? = null
    ): Map<String, Any?> =
        api.request(
            "/platform/users/$userId",
            body = buildMap<String, Any?> {
                // Only full name and phone are trimmed. Role, status and ids are passed through
                // unchanged, and an empty string is sent rather than skipped.
                if (fullName != null) put("full_name", fullName.trim())
                if (phone != null) put("phone", phone.trim())
                if (role != null) put("role", role)
                if (status != null) put("status", status)
                if (governorateId != null) put("governorate_id", governorateId)
                if (districtId != null) put("district_id", districtId)
            },
            method = "PATCH",
            accessToken = accessToken()
        )

    suspend fun setPassword(userId: String, password: String): PlatformActionResult =
        api.request("/platform/users/$userId/password", mapOf("password" to password), accessToken = accessToken())

    /**
     * An explicit empty map is passed as the body, the same pattern used by the other action
     * endpoints below that take no fields.
     */
    suspend fun revokeSessions(userId: String): PlatformActionResult =
        api.request("/platform/users/$userId/revoke-sessions", body = emptyMap<String, Any?>(), accessToken = accessToken())

    suspend fun removeDeviceKeys(userId: String, keyId: String?): PlatformActionResult {
        // A null keyId selects the reset path for the user's device keys. Any other value puts
        // that key id into a per-key remove path.
        val path = if (keyId == null) "/platform/users/$userId/device-keys/reset" else "/platform/users/$userId/device-keys/$keyId/remove"
        return api.request(path, body = emptyMap<String, Any?>(), accessToken = accessToken())
    }

    /**
     * Granting and revoking use the same endpoint; only the grant flag in the body differs, and it
     * is sent together with the network id.
     */
    suspend fun setNetworkOwnership(userId: String, networkId: String, grant: Boolean): PlatformActionResult =
        api.request(
            "/platform/users/$userId/membership",
            mapOf("network_id" to networkId, "grant" to grant),
            accessToken = accessToken()
        )

    suspend fun setPlatformAdmin(userId: String, grant: Boolean): PlatformActionResult =
        api.request("/platform/users/$userId/platform-admin", mapOf("grant" to grant), accessToken = accessToken())

    suspend fun networkDeletionPreview(networkId: String): NetworkDeletionPreview =
        api.request("/platform/networks/$networkId/deletion-preview", accessToken = accessToken())

    suspend fun networkCardExport(networkId: String): NetworkCardExport =
        api.request("/platform/networks/$networkId/cards/export", accessToken = accessToken())

    suspend fun setNetworkCommission(networkId: String, platformPercent: Double?, customerDiscountPercent: Double?): Map<String, Any?> {
        // Both percentages must be given together. If either is null the PATCH body is empty; for
        // example, (10.0, null) sends {} instead of a half-filled body.
        val body: Map<String, Any?> = if (platformPercent != null && customerDiscountPercent != null) mapOf(
            "platform_percent" to platformPercent,
            "customer_discount_percent" to customerDiscountPercent
        ) else emptyMap()
        return api.request("/platform/networks/$networkId/commission", body, method = "PATCH", accessToken = accessToken())
    }

    suspend fun setNetworkStatus(networkId: String, status: String, note: String? = null): Map<String, Any?> =
        api.request(
            "/platform/networks/$networkId/status",
            if (note.isNullOrBlank()) mapOf("status" to status) else mapOf("status" to status, "note" to note.trim()),
            method = "PATCH",
            accessToken = accessToken()
        )

    /**
     * There is no body. The confirmation text is form-encoded into the query string, and the force
     * flag is appended only when true; for example, confirm "My Net" with force gives
     * ?confirm=My+Net&force_integrations=true.
     */
    suspend fun deleteNetwork(networkId: String, confirm: String, forceIntegrations: Boolean = false): Map<String, Any?> {
        val encodedConfirm = URLEncoder.encode(confirm, "UTF-8")
        val forcedQuery = if (forceIntegrations) "&force_integrations=true" else ""
        return api.request("/platform/networks/$networkId?confirm=$encodedConfirm$forcedQuery", method = "DELETE", accessToken = accessToken())
    }

    suspend fun deleteUser(userId: String): Map<String, Any?> =
        api.request("/platform/users/$userId", method = "DELETE", accessToken = accessToken())

    /**
     * The direction and amount are sent as given and the note is trimmed. Leaving networkId out
     * sends no network_id key at all.
     */
    suspend fun adjustBalance(userId: String, networkId: String?, direction: String, amount: Double, note: String): PlatformActionResult =
        api.request(
            "/platform/users/$userId/ledger",
            body = buildMap<String, Any?> {
                put("direction", direction)
                put("amount", amount)
                put("note", note.trim())
                if (networkId != null) put("network_id", networkId)
            },
            accessToken = accessToken()
        )

    /**
     * The limit is fixed at 150. minStatus and kind are appended unencoded, while the route filter
     * is trimmed and encoded and is skipped when blank.
     */
    suspend fun activity(minStatus: Int?, route: String, kind: String? = null): List<ActivityRow> {
        val query = buildString {
            append("?limit=150")
            if (minStatus != null) append("&min_status=$minStatus")
            if (kind != null && kind.isNotBlank()) append("&kind=$kind")
            if (route.isNotBlank()) append("&q=${URLEncoder.encode(route.trim(), "UTF-8")}")
        }
        // The reply is decoded as a JSON array (hence the explicit Array type argument) and then
        // copied into a List for callers.
        return api.request<Array<ActivityRow>>("/platform/activity$query", accessToken = accessToken()).toList()
    }

    /**
     * This mirrors activity(): a fixed limit of 150, a level appended only when non-blank and left
     * unencoded, and a text filter that is trimmed and encoded.
     */
    suspend fun serverLogs(level: String?, query: String): ServerLogPage {
        val built = buildString {
            append("?limit=150")
            if (!level.isNullOrBlank()) append("&level=$level")
            if (query.isNotBlank()) append("&q=${URLEncoder.encode(query.trim(), "UTF-8")}")
        }
        return api.request("/platform/server-logs$built", accessToken = accessToken())
    }

    suspend fun setNetworkControls(networkId: String, cardSalesPaused: Boolean, subscriptionsPaused: Boolean, note: String, broadbandEnabled: Boolean? = null, authSystem: String? = null): Map<String, Any?> =
        api.request(
            "/platform/networks/$networkId/controls",
            body = buildMap<String, Any?> {
                // Both pause flags and the trimmed note are always sent, even when unchanged.
                // Broadband and auth system are added only when non-null, so passing null leaves
                // them as the server has them.
                put("card_sales_paused", cardSalesPaused)
                put("subscriptions_paused", subscriptionsPaused)
                put("note", note.trim())
                if (broadbandEnabled != null) put("broadband_enabled", broadbandEnabled)
                if (authSystem != null) put("auth_system", authSystem)
            },
            method = "PATCH",
            accessToken = accessToken()
        )

    /**
     * Another partial PATCH. Names and portal host are trimmed when given, and the region ids are
     * sent as given; null fields are omitted.
     */
    suspend fun updateNetworkDetails(networkId: String, name: String?, nameEn: String?, governorateId: String?, districtId: String?, portalHost: String?): Map<String, Any?> =
        api.request(
            "/platform/networks/$networkId/details",
            body = buildMap<String, Any?> {
                if (name != null) put("name", name.trim())
                if (nameEn != null) put("name_en", nameEn.trim())
                if (governorateId != null) put("governorate_id", governorateId)
                if (districtId != null) put("district_id", districtId)
                if (portalHost != null) put("portal_host", portalHost.trim())
            },
            method = "PATCH",
            accessToken = accessToken()
        )

    suspend fun messageOwners(audience: String, title: String, body: String, networkId: String? = null, dryRun: Boolean = false): OwnerMessageResult =
        api.request(
            "/platform/owner-messages",
            body = buildMap<String, Any?> {
                put("audience", audience)
                put("title", title.trim())
                put("body", body.trim())
                // dry_run is always present and defaults to false, so the caller must pass true
                // explicitly to get a preview without sending.
                put("dry_run", dryRun)
                if (networkId != null) put("network_id", networkId)
            },
            accessToken = accessToken()
        )

    /**
     * Platform health is read from the /platform/status path, not a path named health.
     */
    suspend fun health(): PlatformHealth =
        api.request("/platform/status", accessToken = accessToken())

    suspend fun subscriptionLockouts(): SubscriptionLockoutsResult =
        api.request("/platform/subscription-lockouts", accessToken = accessToken())

    /**
     * Lifting a lockout posts an empty map body with the lockout id in the path.
     */
    suspend fun liftSubscriptionLockout(id: String): Map<String, Any?> =
        api.request("/platform/subscription-lockouts/$id/lift", body = emptyMap<String, Any?>(), accessToken = accessToken())

    /**
     * The page number goes straight into the query string with no bounds check; ledger and orders
     * share this shape.
     */
    suspend fun ledger(page: Int = 1): PlatformLedgerPage =
        api.request("/platform/ledger?page=$page", accessToken = accessToken())

    suspend fun orders(page: Int = 1): PlatformOrdersPage =
        api.request("/platform/orders?page=$page", accessToken = accessToken())

    suspend fun publishAnnouncement(title: String, body: String, networkId: String?): Map<String, Any?> =
        api.request(
            "/platform/announcements",
            body = buildMap<String, Any?> {
                put("title", title.trim())
                put("body", body.trim())
                if (networkId != null) put("network_id", networkId)
            },
            accessToken = accessToken()
        )

    /**
     * Runs before the request is issued, because arguments are evaluated first. If the store holds
     * nothing or the token is null, it throws IllegalStateException with a login-required message
     * and no network call is made.
     */
    private fun accessToken(): String =
        tokenStore.load()?.accessToken ?: throw IllegalStateException("تسجيل الدخول مطلوب.")

    suspend fun promoBanners(): PromoBannerList =
        api.request("/platform/banners", accessToken = accessToken())

    /**
     * The title and link are trimmed and left out when blank. The image bytes are always labelled
     * banner.jpg with type image/jpeg, whatever format they actually are.
     */
    suspend fun uploadPromoBanner(image: ByteArray, title: String?, linkUrl: String?): Map<String, Any> =
        api.postMultipart(
            "/platform/banners",
            fields = buildMap<String, String> {
                title?.trim()?.takeIf { it.isNotBlank() }?.let { put("title", it) }
                linkUrl?.trim()?.takeIf { it.isNotBlank() }?.let { put("link_url", it) }
            },
            file = MultipartFilePart("image", "banner.jpg", image, "image/jpeg"),
            accessToken = accessToken()
        )

    /**
     * The toggle, move and delete calls all address a banner by the id placed in the path; move
     * passes the direction string through unchanged.
     */
    suspend fun setPromoBannerActive(id: String, active: Boolean): Map<String, Any> =
        api.request("/platform/banners/$id/active", mapOf("active" to active), accessToken = accessToken())

    suspend fun movePromoBanner(id: String, direction: String): Map<String, Any> =
        api.request("/platform/banners/$id/move", mapOf("direction" to direction), accessToken = accessToken())

    suspend fun deletePromoBanner(id: String): Map<String, Any> =
        api.request("/platform/banners/$id", method = "DELETE", accessToken = accessToken())

    /**
     * since is encoded and appended only when non-null. An empty string still adds "?since=" with
     * no value.
     */
    suspend fun topupAlerts(since: String?): TopupAlerts =
        api.request("/platform/topup-alerts" + (since?.let { "?since=" + URLEncoder.encode(it, "UTF-8") } ?: ""), accessToken = accessToken())

    suspend fun supportSettings(): Map<String, Any> =
        api.request("/platform/support-settings", accessToken = accessToken())

    /**
     * mapOf keeps a null value, so passing null sends support_whatsapp as an explicit null rather
     * than omitting the key.
     */
    suspend fun updateSupportSettings(whatsapp: String?): Map<String, Any> =
        api.request("/platform/support-settings", mapOf("support_whatsapp" to whatsapp), accessToken = accessToken())

    // ــــــ المحاسبة المركزية ـــــــــــــــــــــــــــــــــــــــــــ
    private fun query(vararg pairs: Pair<String, String?>): String {
        // Pairs whose value is null or blank are dropped, values are form-encoded (keys are not),
        // and "?" is added only if something remains. For example, ("from" to "a b", "type" to
        // null, "page" to "1") gives "?from=a+b&page=1", and all-empty input gives "".
        val parts = pairs.filter { !it.second.isNullOrBlank() }
        return parts.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second!!, "UTF-8") }
            .let { if (it.isEmpty()) "" else "?$it" }
    }

    /**
     * Blank from or to values are silently dropped by query(), so the request then carries no date
     * bound.
     */
    suspend fun accountingSummary(from: String, to: String): AccSummary =
        api.request("/platform/accounting/summary" + query("from" to from, "to" to to), accessToken = accessToken())

    /** محفظة أرباح المنصة + سجل السحوبات. */
    suspend fun platformProfit(): PlatformProfit =
        api.request("/platform/accounting/profit", accessToken = accessToken())

    /**
     * Shares withdrawalBody with withdrawProfit below, so both send the same body shape and decode
     * the reply as PlatformProfit here.
     */
    suspend fun withdrawPlatformProfit(amount: Double, channel: String?, note: String?): PlatformProfit =
        api.request(
            "/platform/accounting/profit/withdrawals",
            body = withdrawalBody(amount, channel, note),
            accessToken = accessToken()
        )

    /**
     * Unlike most bodies in this class, channel and note are not trimmed; they are only skipped
     * when null or blank. The amount is always included.
     */
    private fun withdrawalBody(amount: Double, channel: String?, note: String?) = buildMap<String, Any?> {
        put("amount", amount)
        if (!channel.isNullOrBlank()) put("channel", channel)
        if (!note.isNullOrBlank()) put("note", note)
    }

    /**
     * The cancel reason is sent untrimmed, and the reply is decoded as the same PlatformProfit
     * type that platformProfit() returns.
     */
    suspend fun cancelPlatformWithdrawal(id: String, reason: String): PlatformProfit =
        api.request(
            "/platform/accounting/profit/withdrawals/$id/cancel",
            mapOf("reason" to reason),
            accessToken = accessToken()
        )

    suspend fun accountingPosition(): AccPosition =
        api.request("/platform/accounting/position", accessToken = accessToken())

    /**
     * Because page is always turned into a string, the query here is never empty. The other
     * filters drop out when null or blank.
     */
    suspend fun accountingJournal(from: String, to: String, type: String?, q: String?, userId: String? = null, page: Int = 1, direction: String? = null): AccJournal =
        api.request("/platform/accounting/journal" + query("from" to from, "to" to to, "type" to type, "q" to q, "user_id" to userId, "page" to page.toString(), "direction" to direction), accessToken = accessToken())

    /**
     * limit defaults to 80 and is always sent. after and before are passed as opaque strings for
     * paging through events.
     */
    suspend fun events(after: String? = null, before: String? = null, category: String? = null, severity: String? = null, q: String? = null, userId: String? = null, limit: Int = 80): PlatformEvents =
        api.request("/platform/events" + query("after" to after, "before" to before, "category" to category, "severity" to severity, "q" to q, "user_id" to userId, "limit" to limit.toString()), accessToken = accessToken())

    suspend fun eventsSummary(): PlatformEventsSummary =
        api.request("/platform/events/summary", accessToken = accessToken())

    suspend fun server(): ServerSnapshot =
        api.request("/platform/server", accessToken = accessToken())

    suspend fun serverActions(): ServerActions =
        api.request("/platform/server/actions", accessToken = accessToken())

    /**
     * whenNow picks between the two scheduling words the body supports: true sends "now", false
     * sends "tonight". host is added only when non-null.
     */
    suspend fun requestServerAction(kind: String, whenNow: Boolean, host: String? = null): ServerActionOne =
        api.request(
            "/platform/server/actions",
            body = buildMap<String, Any?> {
                put("kind", kind)
                put("when", if (whenNow) "now" else "tonight")
                if (host != null) put("host", host)
            },
            accessToken = accessToken()
        )

    /**
     * Cancelling posts an empty map body with the action id in the path.
     */
    suspend fun cancelServerAction(id: String): Map<String, Any?> =
        api.request("/platform/server/actions/$id/cancel", body = emptyMap<String, Any?>(), accessToken = accessToken())

    /**
     * A null since produces no query at all, so the first poll asks for the live view without a
     * cursor.
     */
    suspend fun serverLive(since: Long?): ServerLive =
        api.request("/platform/server/live" + query("since" to since?.toString()), accessToken = accessToken())

    /**
     * userId goes into the path unencoded, and the date range goes through query() like the other
     * accounting reads.
     */
    suspend fun accountingStatement(userId: String, from: String, to: String): AccStatement =
        api.request("/platform/accounting/statement/$userId" + query("from" to from, "to" to to), accessToken = accessToken())

    suspend fun accountingNetworks(from: String, to: String): AccNetworks =
        api.request("/platform/accounting/networks" + query("from" to from, "to" to to), accessToken = accessToken())

    /**
     * Amount, kind and reason are sent as given, with no trimming. Channel is skipped when blank
     * and networkId only when null.
     */
    suspend fun accountingPost(userId: String, kind: String, amount: Double, reason: String, channel: String?, networkId: String?): AccEntry =
        api.request(
            "/platform/accounting/entries",
            body = buildMap<String, Any?> {
                put("user_id", userId)
                put("kind", kind)
                put("amount", amount)
                put("reason", reason)
                if (!channel.isNullOrBlank()) put("channel", channel)
                if (networkId != null) put("network_id", networkId)
            },
            accessToken = accessToken()
        )

    /**
     * Reversal and settlement each take a reason string and return the resulting AccEntry.
     */
    suspend fun accountingReverse(entryId: String, reason: String): AccEntry =
        api.request("/platform/accounting/entries/$entryId/reverse", mapOf("reason" to reason), accessToken = accessToken())

    suspend fun accountingSettle(userId: String, reason: String): AccEntry =
        api.request("/platform/accounting/settle/$userId", mapOf("reason" to reason), accessToken = accessToken())

    // مالية شبكة.
    suspend fun accountingNetworkFinance(networkId: String, from: String, to: String): NetworkFinance =
        api.request("/platform/accounting/networks/$networkId/finance" + query("from" to from, "to" to to), accessToken = accessToken())

    // APK تحديثات التطبيق
    suspend fun appReleases(): AppReleases =
        api.request("/platform/app-releases", accessToken = accessToken())

    /**
     * The mandatory flag is sent in the body, and the updated release item is decoded from the
     * reply.
     */
    suspend fun setReleaseMandatory(id: String, mandatory: Boolean): AppReleaseItem =
        api.request("/platform/app-releases/$id/mandatory", mapOf("mandatory" to mandatory), accessToken = accessToken())

    /**
     * Announcing posts an empty map body with the release id in the path.
     */
    suspend fun announceRelease(id: String): AppReleaseItem =
        api.request("/platform/app-releases/$id/announce", body = emptyMap<String, Any?>(), accessToken = accessToken())

    /**
     * The status call before the upload acts as a gate: if it throws, for example because no token
     * is stored or the API fails, the file is never sent. onProgress is forwarded unchanged to
     * ApiClient as bytes-sent and total callbacks.
     */
    suspend fun uploadRelease(
        apk: File,
        appId: String,
        versionCode: Long,
        versionName: String,
        notes: String,
        mandatory: Boolean,
        announce: Boolean,
        onProgress: (Long, Long) -> Unit
    ): AppReleaseItem {
        // يُطلب وضع 2FA قبل الرفع؛ النتيجة لا تُستخدم.
        twoFactorStatus()
        // Multipart fields are all strings, so the version code and both flags are converted with
        // toString(), for example "true" or "42". The response class is passed explicitly for
        // decoding.
        return api.uploadFileRequest(
            "/platform/app-releases/upload",
            fields = mapOf(
                "app_id" to appId,
                "version_code" to versionCode.toString(),
                "version_name" to versionName,
                "notes" to notes,
                "mandatory" to mandatory.toString(),
                "announce" to announce.toString()
            ),
            fieldName = "apk",
            file = apk,
            mediaType = "application/vnd.android.package-archive",
            accessToken = accessToken(),
            responseClass = AppReleaseItem::class.java,
            onProgress = onProgress
        )
    }

    // Platform admin: the platform's profit as NetworkResults (the withdraw sheet reads them so)
    /** [withdrawPlatformProfit]'s call, with the server's message; a failure carries the text to show. */
    suspend fun withdrawProfit(amount: Double, channel: String?, note: String?): NetworkResult<com.velvinor.hotspot.data.model.PlatformWithdrawResult> =
        resultOf("تعذر تسجيل السحب.") {
            // This uses the same endpoint and body as withdrawPlatformProfit but decodes into
            // PlatformWithdrawResult, and any failure becomes a NetworkResult.Error instead of a
            // thrown exception.
            api.request("/platform/accounting/profit/withdrawals", body = withdrawalBody(amount, channel, note), accessToken = accessToken())
        }

    /**
     * Reuses platformProfit(), so a missing token ends up as an Error carrying this fallback text.
     */
    suspend fun getProfit(): NetworkResult<PlatformProfit> = resultOf("تعذر تحميل أرباح المنصة.") { platformProfit() }

    /**
     * Runs the call and maps success to Success. On failure it uses the ApiException message when
     * it is non-blank, and otherwise the fallback text, so other exceptions such as the
     * missing-token IllegalStateException show the fallback rather than their own text.
     */
    private suspend fun <T> resultOf(fallback: String, call: suspend () -> T): NetworkResult<T> =
        runCatching { call() }.fold(
            { NetworkResult.Success(it) },
            {
                // runCatching also catches CancellationException, so it is rethrown here; turning
                // it into an Error would let a cancelled coroutine carry on as if the request had
                // just failed.
                if (it is kotlin.coroutines.cancellation.CancellationException) throw it
                NetworkResult.Error((it as? com.velvinor.hotspot.data.network.ApiException)?.message?.takeIf(String::isNotBlank) ?: fallback)
            },
        )
}
