/*
 * Wraps the app's server calls as suspend functions over ApiClient: sign-up and login, password
 * and PIN flows, the network-owner console, reseller and POS accounts, platform top-up review,
 * wallet transfers, device keys and sessions. Each call that creates or refreshes a session saves
 * it to SecureTokenStore. Later calls read the access token and network slug back from that store,
 * unless the caller passes a token explicitly. Token renewal goes through renewAccessToken, which
 * a mutex serialises so that concurrent callers spend each refresh token only once. Logout clears
 * the store under the same mutex. At start-up, restoreSession checks the stored session against
 * /auth/me, renews it on a 401, and otherwise keeps the cached session.
 */
package com.velvinor.hotspot.data

import com.velvinor.hotspot.data.model.AdminTopupRequestResult
import com.velvinor.hotspot.data.model.AdminTopupRequestsResult
import com.velvinor.hotspot.data.model.CardJob
import com.velvinor.hotspot.data.model.CardJobStart
import com.velvinor.hotspot.data.model.DeletePackageResult
import com.velvinor.hotspot.data.model.GenerateCardsResult
import com.velvinor.hotspot.data.model.InventoryReport
import com.velvinor.hotspot.data.model.LogoutResult
import com.velvinor.hotspot.data.model.NetworkAdminPackageResult
import com.velvinor.hotspot.data.model.NetworkAdminPackagesResult
import com.velvinor.hotspot.data.model.NetworkOwnerRegistrationStart
import com.velvinor.hotspot.data.model.OtpStart
import com.velvinor.hotspot.data.model.OwnerNetworksList
import com.velvinor.hotspot.data.model.PaymentMethodsResult
import com.velvinor.hotspot.data.model.RegistrationVerified
import com.velvinor.hotspot.data.model.Session
import com.velvinor.hotspot.data.model.UserManagerSnapshot
import com.velvinor.hotspot.data.model.UserSummary
import com.velvinor.hotspot.data.network.ApiClient
import com.velvinor.hotspot.data.network.ApiException
import com.velvinor.hotspot.data.network.DeviceKeyStore
import com.velvinor.hotspot.data.network.MultipartFilePart
import com.velvinor.hotspot.data.network.PaymentToken
import com.velvinor.hotspot.data.network.TokenRenewal
import com.velvinor.hotspot.security.SecureTokenStore
import com.velvinor.hotspot.system.DeviceIdentity

import java.net.ConnectException
import java.net.URLEncoder
import java.net.UnknownHostException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps no session state of its own apart from the renewal mutex; tokens and the network slug live
 * in tokenStore and are re-read on each call. device supplies the uuid and device name sent with
 * login, registration, transfers and other device-bound requests.
 */
class AuthRepository(
    private val api: ApiClient,
    private val tokenStore: SecureTokenStore,
    private val device: DeviceIdentity,
) {
    /**
     * Serialises access-token renewal: when several callers need a new access token at once, only
     * the first spends the refresh token, and later callers reuse the token it obtained.
     */
    private val renewalLock = Mutex()

    /**
     * Asks the store directly and makes no network call, so a true result says nothing about
     * whether the server still accepts the tokens.
     */
    fun hasStoredSession(): Boolean = tokenStore.hasSession()

    /**
     * Returns whatever the store holds without checking it; restoreSession is the path that
     * validates the session against the server.
     */
    fun cachedSession(): Session? = tokenStore.load()

    /** Re-validates the stored session against the API; null means a fresh login is needed. */
    suspend fun restoreSession(): Session? {
        // With nothing stored there is nothing to validate, so a null result sends the caller
        // straight to a fresh login.
        val session = tokenStore.load() ?: return null
        try {
            // Checks the token of the session loaded above rather than relying on me's default
            // argument. A blank token makes me throw IllegalArgumentException, which the generic
            // catch below turns into keeping the cached session.
            me(session.accessToken)
        } catch (exception: ApiException) {
            // Only a 401 means the token itself was refused. Any other status, such as 503,
            // returns the cached session unchanged and skips device-key registration.
            if (exception.statusCode != 401) return session  // keep the cache
            // A 401 triggers one renewal. On Renewed the store is reloaded, because refresh has
            // already saved the new session there; the local variable session still holds the old
            // tokens.
            return when (renewAccessToken()) {
                is TokenRenewal.Renewed -> tokenStore.load()
                // Unreachable covers connection failures, 429 and 5xx answers during renewal, so
                // an offline start leaves the user signed in with the old tokens.
                TokenRenewal.Unreachable -> session // keep the cache
                TokenRenewal.Rejected -> null       // force re-login
            }
        } catch (_: Exception) {
            // Any other failure: keep the cached session.
            return session
        }
        // Best-effort: register this device's key; failures are ignored.
        runCatching { registerDeviceKey() }
        // Reached only when the probe succeeded, because every failure path above returns early.
        // Device-key registration therefore runs only with a token the server has just accepted.
        return session
    }

    /**
     * Starts the sign-up OTP without any session. The phone and this install's device uuid are the
     * only fields sent.
     */
    suspend fun requestRegisterOtp(phone: String): OtpStart = api.request(
        "/auth/register/request-otp",
        mapOf("phone" to phone, "device_uuid" to device.uuid()),
        responseType = OtpStart::class.java,
    )

    /**
     * Sends the verificationId from the earlier OtpStart alongside the phone and device uuid.
     */
    suspend fun resendRegisterOtp(phone: String, verificationId: String): OtpStart = api.request(
        "/auth/register/resend-otp",
        mapOf("phone" to phone, "device_uuid" to device.uuid(), "verification_id" to verificationId),
        responseType = OtpStart::class.java,
    )

    /**
     * Same endpoint as the overload further down, but without a networkSlug argument; neither
     * overload sends the device uuid.
     */
    suspend fun verifyRegisterOtp(
        phone: String,
        verificationId: String,
        code: String,
    ): RegistrationVerified = api.request(
        "/auth/register/verify-otp",
        mapOf("phone" to phone, "verification_id" to verificationId, "code" to code),
        responseType = RegistrationVerified::class.java,
    )

    /**
     * Finishes sign-up and persists the returned session, so a successful call leaves the user
     * signed in. A failing request throws before anything is saved.
     */
    suspend fun completeRegistration(
        registrationToken: String,
        password: String,
        passwordConfirmation: String,
        governorateId: String? = null,
        districtId: String? = null,
        fullName: String? = null,
    ): Session {
        // Optional fields are left out of the map rather than sent as null.
        val session = api.request<Session>(
            "/auth/register/complete",
            buildMap {
                put("registration_token", registrationToken)
                // fullName is trimmed and dropped when blank; for example, three spaces send no
                // full_name key, while " abc " sends "abc".
                fullName?.trim()?.takeIf { it.isNotBlank() }?.let { put("full_name", it) }
                put("password", password)
                put("password_confirmation", passwordConfirmation)
                put("device_uuid", device.uuid())
                put("device_name", device.deviceName())
                // governorateId and districtId are sent untrimmed and only when non-null, so an
                // empty string is still sent.
                governorateId?.let { put("governorate_id", it) }
                districtId?.let { put("district_id", it) }
            },
            responseType = Session::class.java,
        )
        // Saved only after the request returns. From here on, requireToken, tokenOrFail and
        // ownerSlug find this session.
        tokenStore.save(session)
        return session
    }

    /** Starts network-owner self-signup. */
    suspend fun startNetworkOwnerRegistration(
        fullName: String,
        networkName: String,
        networkNameEn: String,
        phone: String,
        portalHost: String,
    ): NetworkOwnerRegistrationStart = api.request(
        "/auth/register/network-owner/start",
        mapOf(
            "full_name" to fullName,
            "network_name" to networkName,
            "network_name_en" to networkNameEn.trim(),
            "portal_host" to portalHost.trim(),
            "phone" to phone,
            "device_uuid" to device.uuid(),
        ),
        responseType = NetworkOwnerRegistrationStart::class.java,
    )

    /** Verifies the phone for network-owner signup, scoped to [networkSlugOverride]. */
    suspend fun verifyRegisterOtp(
        phone: String,
        verificationId: String,
        code: String,
        networkSlugOverride: String?,
    ): RegistrationVerified = api.request(
        "/auth/register/verify-otp",
        mapOf("phone" to phone, "verification_id" to verificationId, "code" to code),
        responseType = RegistrationVerified::class.java,
        networkSlug = networkSlugOverride,
    )

    /** Completes network-owner signup; the saved session is bound to [networkSlugOverride]. */
    suspend fun completeNetworkOwnerRegistration(
        registrationToken: String,
        password: String,
        passwordConfirmation: String,
        fullName: String,
        networkSlugOverride: String?,
        governorateId: String? = null,
        districtId: String? = null,
        coverageAreas: List<String> = emptyList(),
    ): Session {
        // The slug goes both to the request and, via copy, onto the returned session. The stored
        // session therefore carries networkSlugOverride whatever the response contained, and later
        // owner calls read it back through ownerSlug.
        val session = api.request<Session>(
            "/auth/register/network-owner/complete",
            buildMap<String, Any> {
                put("registration_token", registrationToken)
                put("password", password)
                put("password_confirmation", passwordConfirmation)
                put("device_uuid", device.uuid())
                put("device_name", device.deviceName())
                put("full_name", fullName)
                // Each location id is sent under two keys, a network_ prefixed one and a plain
                // one, and both always carry the same value.
                governorateId?.let {
                    put("network_governorate_id", it)
                    put("governorate_id", it)
                }
                districtId?.let {
                    put("network_district_id", it)
                    put("district_id", it)
                }
                // An empty coverage list leaves the key out entirely rather than sending an empty
                // array.
                if (coverageAreas.isNotEmpty()) put("coverage_areas", coverageAreas)
            },
            responseType = Session::class.java,
            networkSlug = networkSlugOverride,
        ).copy(networkSlug = networkSlugOverride)
        tokenStore.save(session)
        return session
    }

    /** Links the router to the network with its local ports and optional hotspot/portal settings. */
    suspend fun linkRouter(
        accessToken: String,
        localApiPort: Int,
        localFtpPort: Int,
        hotspotLoginPage: String? = null,
        hotspotServerName: String? = null,
        portalUrl: String? = null,
        portalIp: String? = null,
        authSystem: String? = null,
    ): com.velvinor.hotspot.data.model.LinkRouterResult = api.request(
        "/provisioning/link-router",
        buildMap<String, Any> {
            // The two ports are always sent, while each optional setting is omitted when null.
            authSystem?.let { put("auth_system", it) }
            put("local_api_port", localApiPort)
            put("local_ftp_port", localFtpPort)
            hotspotLoginPage?.let { put("hotspot_login_page", it) }
            hotspotServerName?.let { put("hotspot_server_name", it) }
            // The portal URL and IP are trimmed and dropped when blank. The hotspot page and
            // server name above are sent exactly as given, even when empty.
            portalUrl?.trim()?.takeIf { it.isNotBlank() }?.let { put("portal_url", it) }
            portalIp?.trim()?.takeIf { it.isNotBlank() }?.let { put("portal_ip", it) }
        },
        responseType = com.velvinor.hotspot.data.model.LinkRouterResult::class.java,
        accessToken = accessToken,
    )

    /** Asks the server to finish router provisioning, waiting up to [waitSeconds]. */
    suspend fun finishRouter(
        accessToken: String,
        waitSeconds: Int = 60,
    ): com.velvinor.hotspot.data.model.FinishRouterResult = api.request(
        "/provisioning/finish-router",
        mapOf("wait_seconds" to waitSeconds),
        responseType = com.velvinor.hotspot.data.model.FinishRouterResult::class.java,
        accessToken = accessToken,
    )

    /** Lists the networks a network-owner phone belongs to, so the login screen can offer a choice. */
    suspend fun listOwnerNetworks(phone: String, password: String): OwnerNetworksList = api.request(
        "/auth/network-owner/list-networks",
        mapOf("phone" to phone, "password" to password),
        responseType = OwnerNetworksList::class.java,
    )

    /** Logs in against one specific network; the slug is stored with the session. */
    suspend fun loginToNetwork(phone: String, password: String, networkSlug: String?): Session {
        // Same endpoint as login, but scoped to networkSlug. The slug is copied onto the stored
        // session, so later ownerSlug lookups use it; a null argument stores a null slug.
        val session = api.request<Session>(
            "/auth/login",
            mapOf(
                "phone" to phone,
                "password" to password,
                "device_uuid" to device.uuid(),
                "device_name" to device.deviceName(),
            ),
            responseType = Session::class.java,
            networkSlug = networkSlug,
        ).copy(networkSlug = networkSlug)
        tokenStore.save(session)
        return session
    }

    /** Lists the networks the signed-in owner belongs to, for the network switcher. */
    suspend fun myOwnerNetworks(accessToken: String): OwnerNetworksList = api.request(
        "/network-admin/my-networks",
        responseType = OwnerNetworksList::class.java,
        accessToken = accessToken,
    )

    /** Re-issues tokens scoped to another network the owner belongs to. */
    suspend fun switchOwnerNetwork(accessToken: String, networkSlug: String): Session {
        // Uses the current access token to obtain a session for networkSlug, then replaces the
        // stored session. Every later requireToken and ownerSlug read therefore targets the new
        // network.
        val session = api.request<Session>(
            "/auth/network-owner/switch",
            mapOf(
                "network_slug" to networkSlug,
                "device_uuid" to device.uuid(),
                "device_name" to device.deviceName(),
            ),
            responseType = Session::class.java,
            accessToken = accessToken,
        ).copy(networkSlug = networkSlug)
        tokenStore.save(session)
        return session
    }

    /** The owner's network dashboard. */
    suspend fun dashboard(accessToken: String): com.velvinor.hotspot.data.model.NetworkAdminDashboard =
        api.request(
            "/network-admin/dashboard",
            responseType = com.velvinor.hotspot.data.model.NetworkAdminDashboard::class.java,
            accessToken = accessToken,
        )

    /** Income statement for an optional date range. */
    suspend fun networkFinance(
        accessToken: String,
        from: String?,
        to: String?,
    ): com.velvinor.hotspot.data.model.NetworkFinance {
        // Builds the query from whichever bounds are set. Only from=A gives ?from=A, both give
        // ?from=A&to=B, and neither adds no question mark. Values are inserted as given, without
        // URL encoding.
        val query = listOfNotNull(
            from?.let { "from=$it" },
            to?.let { "to=$it" },
        ).joinToString("&")
        return api.request(
            "/network-admin/finance" + if (query.isEmpty()) "" else "?$query",
            responseType = com.velvinor.hotspot.data.model.NetworkFinance::class.java,
            accessToken = accessToken,
        )
    }

    /** Card data usage over the last [days]. */
    suspend fun cardUsageList(
        accessToken: String,
        days: Int = 30,
    ): com.velvinor.hotspot.data.model.CardUsageList = api.request(
        "/network-admin/card-usage?days=$days",
        responseType = com.velvinor.hotspot.data.model.CardUsageList::class.java,
        accessToken = accessToken,
    )

    /** One card's usage over the last [days]. */
    suspend fun cardUsageDetail(
        accessToken: String,
        cardId: String,
        days: Int = 30,
    ): com.velvinor.hotspot.data.model.CardUsageDetail = api.request(
        "/network-admin/card-usage/$cardId?days=$days",
        responseType = com.velvinor.hotspot.data.model.CardUsageDetail::class.java,
        accessToken = accessToken,
    )

    /** The platform operator's review queue for top-up requests. */
    suspend fun listTopupRequests(
        accessToken: String,
        status: String? = null,
        search: String? = null,
        before: String? = null,
    ): AdminTopupRequestsResult {
        // q treats null and blank alike, returning null so the parameter is dropped, and
        // URL-encodes anything else.
        fun q(v: String?) = v?.takeIf { it.isNotBlank() }
            ?.let { java.net.URLEncoder.encode(it, "UTF-8") }
        // Example: status open, search " a b " and before null give ?status=open&q=a+b, because
        // search is trimmed before encoding. before skips the blank check, so an empty string
        // still adds before=.
        val query = listOfNotNull(
            q(status)?.let { "status=$it" },
            q(search?.trim()?.takeIf { it.isNotEmpty() })?.let { "q=$it" },
            before?.let { "before=" + URLEncoder.encode(it, "UTF-8") },
        ).let { if (it.isEmpty()) "" else "?" + it.joinToString("&") }
        return api.request(
            "/platform/topup-requests$query",
            responseType = AdminTopupRequestsResult::class.java,
            accessToken = accessToken,
        )
    }

    suspend fun getTopupRequest(
        accessToken: String,
        id: String,
    ): AdminTopupRequestResult = api.request(
        "/platform/topup-requests/$id",
        responseType = AdminTopupRequestResult::class.java,
        accessToken = accessToken,
    )

    /** The uploaded receipt image, authenticated as the operator. */
    suspend fun topupReceipt(accessToken: String, id: String): ByteArray? =
        api.fetchBytes("/platform/topup-requests/$id/receipt", accessToken = accessToken)

    /** Opens a review of the request. */
    suspend fun reviewTopupRequest(
        accessToken: String,
        id: String,
    ): AdminTopupRequestResult = api.request(
        "/platform/topup-requests/$id/review",
        body = emptyMap<String, Any>(),
        responseType = AdminTopupRequestResult::class.java,
        accessToken = accessToken,
    )

    /** Approves the request for [amount]. */
    suspend fun approveTopupRequest(
        accessToken: String,
        id: String,
        amount: String,
    ): AdminTopupRequestResult = api.request(
        "/platform/topup-requests/$id/approve",
        body = mapOf("amount" to amount),
        responseType = AdminTopupRequestResult::class.java,
        accessToken = accessToken,
    )

    /** Rejects the request with [reason]. */
    suspend fun rejectTopupRequest(
        accessToken: String,
        id: String,
        reason: String,
    ): AdminTopupRequestResult = api.request(
        "/platform/topup-requests/$id/reject",
        body = mapOf("reason" to reason),
        responseType = AdminTopupRequestResult::class.java,
        accessToken = accessToken,
    )

    /** Asks for more information; [note] is sent as the reason. */
    suspend fun askTopupInformation(
        accessToken: String,
        id: String,
        note: String,
    ): AdminTopupRequestResult = api.request(
        "/platform/topup-requests/$id/need-info",
        body = mapOf("reason" to note),
        responseType = AdminTopupRequestResult::class.java,
        accessToken = accessToken,
    )

    /** The platform deposit methods. */
    suspend fun listDepositMethods(accessToken: String): PaymentMethodsResult =
        api.request(
            "/platform/deposit-methods",
            responseType = PaymentMethodsResult::class.java,
            accessToken = accessToken,
        )

    /** Adds a deposit method. */
    suspend fun createDepositMethod(accessToken: String, body: Map<String, Any?>): Map<String, Any?> =
        api.request(
            "/platform/deposit-methods",
            body = body,
            responseType = Map::class.java,
            accessToken = accessToken,
        )

    /**
     * PATCH sends only the keys present in body, and the raw response map is returned.
     */
    suspend fun updateDepositMethod(
        accessToken: String,
        methodId: String,
        body: Map<String, Any?>,
    ): Map<String, Any?> = api.request(
        "/platform/deposit-methods/$methodId",
        body = body,
        responseType = Map::class.java,
        method = "PATCH",
        accessToken = accessToken,
    )

    /** Uploads (or replaces) a deposit method's logo. */
    suspend fun uploadDepositMethodLogo(
        accessToken: String,
        methodId: String,
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
    ): Map<String, Any?> = api.multipartRequest(
        "/platform/deposit-methods/$methodId/logo",
        fields = emptyMap(),
        filePart = MultipartFilePart("logo", fileName, bytes, mimeType),
        responseType = Map::class.java,
        accessToken = accessToken,
    )

    /** Fetches a deposit method logo by its path. */
    suspend fun depositMethodLogo(accessToken: String, path: String): ByteArray? =
        api.fetchBytes(path, accessToken = accessToken)

    /** Switches a deposit method on or off. */
    suspend fun setDepositMethodActive(
        accessToken: String,
        methodId: String,
        active: Boolean,
    ): Map<String, Any?> = api.request(
        "/platform/deposit-methods/$methodId/active",
        body = mapOf("is_active" to active),
        responseType = Map::class.java,
        accessToken = accessToken,
    )

    /**
     * Uses the caller-supplied token and sends no network slug, unlike the owner-console calls
     * further down, which read both from the store.
     */
    suspend fun listNetworkAdminPackages(accessToken: String): NetworkAdminPackagesResult =
        api.request(
            "/network-admin/packages",
            responseType = NetworkAdminPackagesResult::class.java,
            accessToken = accessToken,
        )

    /** Creates a package in the network's own menu. */
    suspend fun createNetworkPackage(
        accessToken: String,
        name: String,
        dataAmount: Double,
        dataUnit: String,
        validityValue: Int,
        validityUnit: String,
        salePrice: Double,
        credentialType: String,
        forCards: Boolean = true,
        forBroadband: Boolean = false,
    ): NetworkAdminPackageResult = api.request(
        "/network-admin/packages",
        body = mapOf(
            "for_cards" to forCards,
            "for_broadband" to forBroadband,
            "name" to name,
            "data_amount" to dataAmount,
            "data_unit" to dataUnit,
            "validity_value" to validityValue,
            "validity_unit" to validityUnit,
            "sale_price" to salePrice,
            "credential_type" to credentialType,
        ),
        responseType = NetworkAdminPackageResult::class.java,
        accessToken = accessToken,
    )

    /** Loads the User Manager snapshot; the request is allowed up to 240 seconds. */
    suspend fun loadUserManagerSnapshot(accessToken: String): UserManagerSnapshot = api.request(
        "/network-admin/cards/generate/load",
        body = emptyMap<String, Any>(),
        responseType = UserManagerSnapshot::class.java,
        accessToken = accessToken,
        timeoutSeconds = 240,
    )

    /** Starts a background card load job. */
    suspend fun startCardLoadJob(accessToken: String): CardJobStart = api.request(
        "/network-admin/cards/jobs/load",
        body = emptyMap<String, Any>(),
        responseType = CardJobStart::class.java,
        accessToken = accessToken,
    )

    /**
     * Sends the same body as generateCards, but to the jobs endpoint and without the 600-second
     * timeout. cardJob and cancelCardJob address jobs by id under the same path.
     */
    suspend fun startCardGenerateJob(
        accessToken: String,
        credentialType: String,
        profile: String,
        customer: String?,
        count: Int,
        usernameDigits: Int,
        passwordDigits: Int,
        prefix: String,
    ): CardJobStart = api.request(
        "/network-admin/cards/jobs/generate",
        body = buildMap {
            put("credential_type", credentialType)
            put("profile", profile)
            put("count", count)
            put("username_digits", usernameDigits)
            put("password_digits", passwordDigits)
            put("prefix", prefix)
            // customer is omitted when null, empty or whitespace-only; the other fields are always
            // sent.
            if (!customer.isNullOrBlank()) put("customer", customer)
        },
        responseType = CardJobStart::class.java,
        accessToken = accessToken,
    )

    /**
     * The id is placed in the path as given.
     */
    suspend fun cardJob(accessToken: String, id: String): CardJob = api.request(
        "/network-admin/cards/jobs/$id",
        responseType = CardJob::class.java,
        accessToken = accessToken,
    )

    /**
     * Posts an empty JSON body to the cancel path and returns the raw response map.
     */
    suspend fun cancelCardJob(accessToken: String, id: String): Map<String, Any?> = api.request(
        "/network-admin/cards/jobs/$id/cancel",
        body = emptyMap<String, Any>(),
        responseType = Map::class.java,
        accessToken = accessToken,
    )

    /** Generates a batch of cards in a single request. */
    suspend fun generateCards(
        accessToken: String,
        credentialType: String,
        profile: String,
        customer: String?,
        count: Int,
        usernameDigits: Int,
        passwordDigits: Int,
        prefix: String,
    ): GenerateCardsResult = api.request(
        "/network-admin/cards/generate",
        body = buildMap {
            put("credential_type", credentialType)
            put("profile", profile)
            put("count", count)
            put("username_digits", usernameDigits)
            put("password_digits", passwordDigits)
            put("prefix", prefix)
            if (!customer.isNullOrBlank()) put("customer", customer)
        },
        responseType = GenerateCardsResult::class.java,
        accessToken = accessToken,
        // One request covers the whole batch, so it gets a long timeout.
        timeoutSeconds = 600,
    )

    /** Stock on hand per package. */
    suspend fun networkInventory(accessToken: String): InventoryReport = api.request(
        "/network-admin/inventory",
        responseType = InventoryReport::class.java,
        accessToken = accessToken,
    )

    /**
     * Edits a package the network already owns. A null [forCards]/[forBroadband] leaves that flag
     * out of the request.
     */
    suspend fun updateNetworkPackage(
        accessToken: String,
        packageId: String,
        name: String,
        dataAmount: Double,
        dataUnit: String,
        validityValue: Int,
        validityUnit: String,
        salePrice: Double,
        forCards: Boolean? = null,
        forBroadband: Boolean? = null,
    ): NetworkAdminPackageResult = api.request(
        "/network-admin/packages/$packageId",
        body = buildMap {
            forCards?.let { put("for_cards", it) }
            forBroadband?.let { put("for_broadband", it) }
            put("name", name)
            put("data_amount", dataAmount)
            put("data_unit", dataUnit)
            put("validity_value", validityValue)
            put("validity_unit", validityUnit)
            put("sale_price", salePrice)
        },
        responseType = NetworkAdminPackageResult::class.java,
        method = "PATCH",
        accessToken = accessToken,
    )

    /** Removes a package. */
    suspend fun deleteNetworkPackage(
        accessToken: String,
        packageId: String,
    ): DeletePackageResult = api.request(
        "/network-admin/packages/$packageId",
        responseType = DeletePackageResult::class.java,
        method = "DELETE",
        accessToken = accessToken,
    )

    /** Signs in with phone and password and stores the session. */
    suspend fun login(phone: String, password: String): Session {
        // Unlike loginToNetwork, this call does not copy a slug onto the session, so the stored
        // networkSlug is whatever the deserialised response holds.
        val session = api.request<Session>(
            "/auth/login",
            mapOf(
                "phone" to phone,
                "password" to password,
                "device_uuid" to device.uuid(),
                "device_name" to device.deviceName(),
            ),
            responseType = Session::class.java,
        )
        tokenStore.save(session)
        return session
    }

    /**
     * First of the forgot-password calls. None of them takes an access token, since the user is
     * signed out.
     */
    suspend fun requestForgotPasswordOtp(phone: String): OtpStart = api.request(
        "/auth/forgot-password/request-otp",
        mapOf("phone" to phone, "device_uuid" to device.uuid()),
        responseType = OtpStart::class.java,
    )

    /** Registers this device's push token with the server. */
    suspend fun registerPushToken(fcmToken: String) {
        // requireToken throws before any request is made when no session is stored, so push
        // registration only happens after sign-in. The response body is discarded.
        api.request<Map<*, *>>(
            "/devices/register",
            mapOf(
                "device_uuid" to device.uuid(),
                "device_name" to device.deviceName(),
                "fcm_token" to fcmToken,
                "platform" to "ANDROID",
            ),
            responseType = Map::class.java,
            accessToken = requireToken(),
            networkSlug = ownerSlug(),
        )
    }

    suspend fun resendForgotPasswordOtp(
        phone: String,
        verificationId: String,
    ): OtpStart = api.request(
        "/auth/forgot-password/resend-otp",
        mapOf(
            "phone" to phone,
            "device_uuid" to device.uuid(),
            "verification_id" to verificationId,
        ),
        responseType = OtpStart::class.java,
    )

    suspend fun verifyForgotPasswordOtp(
        phone: String,
        verificationId: String,
        code: String,
    ): com.velvinor.hotspot.data.model.ResetVerified = api.request(
        "/auth/forgot-password/verify-otp",
        mapOf("phone" to phone, "verification_id" to verificationId, "code" to code),
        responseType = com.velvinor.hotspot.data.model.ResetVerified::class.java,
    )

    /**
     * The keys are new_password and new_password_confirmation, unlike the password and
     * password_confirmation pair used by registration.
     */
    suspend fun resetPassword(
        resetToken: String,
        password: String,
        passwordConfirmation: String,
    ): com.velvinor.hotspot.data.model.PasswordResetResult = api.request(
        "/auth/forgot-password/reset",
        mapOf(
            "reset_token" to resetToken,
            "new_password" to password,
            "new_password_confirmation" to passwordConfirmation,
        ),
        responseType = com.velvinor.hotspot.data.model.PasswordResetResult::class.java,
    )

    /** PATCH /auth/profile — every field optional; needs the session. */
    suspend fun updateProfile(
        fullName: String? = null,
        governorateId: String? = null,
        districtId: String? = null,
    ): UserSummary {
        // The store is read up front, so a signed-out caller fails with IllegalArgumentException
        // before the body is built.
        val token = tokenOrFail()
        return api.request(
            "/auth/profile",
            buildMap {
                // Only non-null fields are sent, so calling with no arguments sends an empty body.
                fullName?.let { put("full_name", it) }
                governorateId?.let { put("governorate_id", it) }
                districtId?.let { put("district_id", it) }
            },
            method = "PATCH",
            responseType = UserSummary::class.java,
            accessToken = token,
            networkSlug = tokenStore.load()?.networkSlug,
        )
    }

    // Owner console calls carry the session's network slug.
    private fun ownerSlug(): String? = tokenStore.load()?.networkSlug

    /**
     * Like the other owner-console calls from here on, this reads the token and slug from the
     * store on every call. A switchOwnerNetwork in between therefore redirects it to the new
     * network.
     */
    suspend fun ownerOverview(): com.velvinor.hotspot.data.model.OwnerOverview = api.request(
        "/network-admin/overview",
        responseType = com.velvinor.hotspot.data.model.OwnerOverview::class.java,
        accessToken = requireToken(),
        networkSlug = ownerSlug(),
    )

    /** Setup readiness of the owner's network. */
    suspend fun ownerReadiness(): com.velvinor.hotspot.data.model.OwnerReadiness = api.request(
        "/network-admin/readiness",
        responseType = com.velvinor.hotspot.data.model.OwnerReadiness::class.java,
        accessToken = requireToken(),
        networkSlug = ownerSlug(),
    )

    suspend fun ownerStock(): com.velvinor.hotspot.data.model.OwnerStock = api.request(
        "/network-admin/stock",
        responseType = com.velvinor.hotspot.data.model.OwnerStock::class.java,
        accessToken = requireToken(),
        networkSlug = ownerSlug(),
    )

    /**
     * month is appended as given, without encoding; null requests the report with no month
     * parameter.
     */
    suspend fun ownerMonthly(month: String?): com.velvinor.hotspot.data.model.OwnerMonthlyReport =
        api.request(
            "/network-admin/reports/monthly" + (month?.let { "?month=$it" } ?: ""),
            responseType = com.velvinor.hotspot.data.model.OwnerMonthlyReport::class.java,
            accessToken = requireToken(),
            networkSlug = ownerSlug(),
        )

    suspend fun ownerAlertSettings(): com.velvinor.hotspot.data.model.OwnerAlertSettings =
        api.request(
            "/network-admin/alert-settings",
            responseType = com.velvinor.hotspot.data.model.OwnerAlertSettings::class.java,
            accessToken = requireToken(),
            networkSlug = ownerSlug(),
        )

    /**
     * PUT, with the caller's map as the whole request body.
     */
    suspend fun updateOwnerAlertSettings(body: Map<String, Any?>): com.velvinor.hotspot.data.model.OwnerAlertSettings =
        api.request(
            "/network-admin/alert-settings",
            body,
            responseType = com.velvinor.hotspot.data.model.OwnerAlertSettings::class.java,
            method = "PUT",
            accessToken = requireToken(),
            networkSlug = ownerSlug(),
        )

    /**
     * Posts an empty body to the test endpoint and returns the raw response map.
     */
    suspend fun ownerTestNotice(): Map<String, Any?> = api.request(
        "/network-admin/alert-settings/test",
        emptyMap<String, Any>(),
        responseType = Map::class.java,
        accessToken = requireToken(),
        networkSlug = ownerSlug(),
    )

    suspend fun ownerNotices(): com.velvinor.hotspot.data.model.OwnerNotices = api.request(
        "/network-admin/notices",
        responseType = com.velvinor.hotspot.data.model.OwnerNotices::class.java,
        accessToken = requireToken(),
        networkSlug = ownerSlug(),
    )

    /** Sets a package's alert threshold; null sends an empty body. */
    suspend fun setPackageThreshold(id: String, threshold: Int?): Map<String, Any?> = api.request(
        "/network-admin/packages/$id/threshold",
        if (threshold == null) emptyMap() else mapOf("threshold" to threshold),
        responseType = Map::class.java,
        method = "PUT",
        accessToken = requireToken(),
        networkSlug = ownerSlug(),
    )

    /**
     * The key here is active, while setDepositMethodActive sends is_active.
     */
    suspend fun setPackageActive(id: String, active: Boolean): Map<String, Any?> = api.request(
        "/network-admin/packages/$id/active",
        mapOf("active" to active),
        responseType = Map::class.java,
        method = "PUT",
        accessToken = requireToken(),
        networkSlug = ownerSlug(),
    )

    suspend fun routerStatus(): com.velvinor.hotspot.data.model.RouterStatusResult = api.request(
        "/network-admin/router-status",
        responseType = com.velvinor.hotspot.data.model.RouterStatusResult::class.java,
        accessToken = requireToken(),
        networkSlug = ownerSlug(),
    )

    suspend fun portalFileUrl(): com.velvinor.hotspot.data.model.PortalFileUrlResult =
        api.request(
            "/network-admin/portal-file-url",
            responseType = com.velvinor.hotspot.data.model.PortalFileUrlResult::class.java,
            accessToken = requireToken(),
            networkSlug = ownerSlug(),
        )

    /** Saves the network's RADIUS secret and optional port. */
    suspend fun setRadius(secret: String, port: Int?): Map<String, Any?> = api.request(
        "/network-admin/radius",
        buildMap {
            // The secret is always sent as given; port is omitted when null.
            put("secret", secret)
            port?.let { put("port", it) }
        },
        responseType = Map::class.java,
        method = "PUT",
        accessToken = requireToken(),
        networkSlug = ownerSlug(),
    )

    /** Reads the router's User Manager profiles; refresh=true asks for a fresh read. */
    suspend fun userManagerProfiles(
        refresh: Boolean = false,
    ): com.velvinor.hotspot.data.model.UserManagerProfilesResult = api.request(
        "/network-admin/user-manager-profiles" + (if (refresh) "?refresh=1" else ""),
        responseType = com.velvinor.hotspot.data.model.UserManagerProfilesResult::class.java,
        accessToken = requireToken(),
        networkSlug = ownerSlug(),
    )

    /**
     * Sends the profile name under user_manager_profile with PUT, scoped to the stored network
     * slug.
     */
    suspend fun setPackageProfile(packageId: String, profile: String): Map<String, Any?> = api.request(
        "/network-admin/packages/$packageId/user-manager-profile",
        mapOf("user_manager_profile" to profile),
        responseType = Map::class.java,
        method = "PUT",
        accessToken = requireToken(),
        networkSlug = ownerSlug(),
    )

    /** Imports existing username/password cards into a package. */
    suspend fun importCards(
        accessToken: String,
        packageId: String,
        cards: List<Pair<String, String>>,
    ): com.velvinor.hotspot.data.model.ImportCardsResult = api.request(
        "/network-admin/packages/$packageId/cards/import",
        body = mapOf("cards" to cards.map { (username, password) ->
            mapOf("username" to username, "password" to password)
        }),
        responseType = com.velvinor.hotspot.data.model.ImportCardsResult::class.java,
        accessToken = accessToken,
    )

    /**
     * A null session, a null token and a blank token all end in IllegalArgumentException, so no
     * request goes out with an empty token. tokenOrFail further down behaves the same way.
     */
    private fun requireToken(): String = tokenStore.load()?.accessToken?.takeIf { it.isNotBlank() }
        ?: throw IllegalArgumentException("تسجيل الدخول مطلوب.")

    // Resellers.

    suspend fun resellers(): com.velvinor.hotspot.data.model.ResellerList = api.request(
        "/network-admin/resellers",
        responseType = com.velvinor.hotspot.data.model.ResellerList::class.java,
        accessToken = requireToken(),
        networkSlug = ownerSlug(),
    )

    /**
     * Adds a reseller under the stored network slug, sending the phone and margin always and the
     * other fields only when given.
     */
    suspend fun addReseller(
        phone: String,
        marginPercent: Double,
        shopName: String?,
        creditLimit: Double? = null,
        subscriptionMargin: Double? = null,
    ): com.velvinor.hotspot.data.model.ResellerOne = api.request(
        "/network-admin/resellers",
        buildMap {
            // The phone is trimmed; margin_percent is always sent, even when it is 0.0. A blank
            // shop name is dropped after trimming.
            put("phone", phone.trim())
            put("margin_percent", marginPercent)
            shopName?.trim()?.takeIf { it.isNotEmpty() }?.let { put("shop_name", it) }
            // Null values are left out of the request rather than sent as zero.
            creditLimit?.let { put("credit_limit", it) }
            subscriptionMargin?.let { put("subscription_margin_percent", it) }
        },
        responseType = com.velvinor.hotspot.data.model.ResellerOne::class.java,
        accessToken = requireToken(),
        networkSlug = ownerSlug(),
    )

    /**
     * Every field is optional and omitted when null, so a call with only status sends just that
     * key.
     */
    suspend fun updateReseller(
        id: String,
        marginPercent: Double? = null,
        status: String? = null,
        creditLimit: Double? = null,
        creditEnabled: Boolean? = null,
        subscriptionMargin: Double? = null,
        shopName: String? = null,
    ): com.velvinor.hotspot.data.model.ResellerOne = api.request(
        "/network-admin/resellers/$id",
        buildMap {
            // shopName is trimmed but, unlike in addReseller, not dropped when blank, so an empty
            // name is still sent.
            shopName?.let { put("shop_name", it.trim()) }
            marginPercent?.let { put("margin_percent", it) }
            status?.let { put("status", it) }
            creditLimit?.let { put("credit_limit", it) }
            creditEnabled?.let { put("credit_enabled", it) }
            // Non-positive margins are clamped: -5.0 and 0.0 both send 0.0, while 12.5 is sent
            // unchanged.
            subscriptionMargin?.let { put("subscription_margin_percent", if (it <= 0.0) 0.0 else it) }
        },
        responseType = com.velvinor.hotspot.data.model.ResellerOne::class.java,
        method = "PATCH",
        accessToken = requireToken(),
        networkSlug = ownerSlug(),
    )

    /**
     * Uses the same query scheme as networkFinance, with an optional reseller_id first; for
     * example, only to=B gives ?to=B.
     */
    suspend fun resellersReport(
        resellerId: String?,
        from: String?,
        to: String?,
    ): com.velvinor.hotspot.data.model.ResellerReport {
        val query = listOfNotNull(
            resellerId?.let { "reseller_id=$it" },
            from?.let { "from=$it" },
            to?.let { "to=$it" },
        ).joinToString("&")
        return api.request(
            "/network-admin/resellers/report" + if (query.isEmpty()) "" else "?$query",
            responseType = com.velvinor.hotspot.data.model.ResellerReport::class.java,
            accessToken = requireToken(),
            networkSlug = ownerSlug(),
        )
    }

    /**
     * direction, amount and method are always sent; reference and note are trimmed and dropped
     * when blank.
     */
    suspend fun resellerVoucher(
        id: String,
        direction: String,
        amount: Double,
        method: String,
        reference: String?,
        note: String?,
    ): com.velvinor.hotspot.data.model.VoucherResult = api.request(
        "/network-admin/resellers/$id/receipts",
        buildMap {
            // resellerMoney maps kind topup to in and every other kind to out, always with method
            // cash.
            put("direction", direction)
            put("amount", amount)
            put("method", method)
            reference?.trim()?.takeIf { it.isNotEmpty() }?.let { put("reference", it) }
            note?.trim()?.takeIf { it.isNotEmpty() }?.let { put("note", it) }
        },
        responseType = com.velvinor.hotspot.data.model.VoucherResult::class.java,
        accessToken = requireToken(),
        networkSlug = ownerSlug(),
    )

    /** Cancels a reseller top-up entry. */
    suspend fun cancelResellerTopUp(
        resellerId: String,
        entryId: String,
    ): com.velvinor.hotspot.data.model.VoucherResult = api.request(
        "/network-admin/resellers/$resellerId/entries/$entryId/cancel",
        body = emptyMap<String, Any>(),
        responseType = com.velvinor.hotspot.data.model.VoucherResult::class.java,
        accessToken = requireToken(),
        networkSlug = ownerSlug(),
    )

    /** Cancels a recent reseller entry (a top-up or a withdrawal) through the same path. */
    suspend fun cancelResellerEntry(resellerId: String, entryId: String) = cancelResellerTopUp(resellerId, entryId)

    /** A top-up ("topup") or a withdrawal of a reseller's balance, recorded as a cash voucher. */
    suspend fun resellerMoney(id: String, kind: String, amount: Double) =
        resellerVoucher(id, if (kind == "topup") "in" else "out", amount, "cash", null, null)

    // POS accounts.

    /** Renames a POS account's shop. */
    suspend fun renamePosAccount(
        accountId: String,
        shopName: String,
    ): com.velvinor.hotspot.data.model.ResellerAccountOne = api.request(
        "/reseller/accounts/$accountId",
        mapOf("shop_name" to shopName.trim()),
        responseType = com.velvinor.hotspot.data.model.ResellerAccountOne::class.java,
        method = "PATCH",
        accessToken = requireToken(),
    )

    /** Records a deposit on a POS account; returns the voucher. */
    suspend fun posDeposit(
        accountId: String,
        amount: Double,
    ): com.velvinor.hotspot.data.model.VoucherResult = api.request(
        "/reseller/accounts/$accountId/deposit",
        mapOf("amount" to amount),
        responseType = com.velvinor.hotspot.data.model.VoucherResult::class.java,
        accessToken = requireToken(),
    )

    /**
     * The reseller and POS calls from here send the stored token but no network slug.
     */
    suspend fun resellerMe(): com.velvinor.hotspot.data.model.ResellerMe = api.request(
        "/reseller/me",
        responseType = com.velvinor.hotspot.data.model.ResellerMe::class.java,
        accessToken = requireToken(),
    )

    /**
     * from and to are optional query bounds, joined as in networkFinance and inserted without
     * encoding.
     */
    suspend fun posAccount(
        accountId: String,
        from: String? = null,
        to: String? = null,
    ): com.velvinor.hotspot.data.model.ResellerAccountDetail {
        val query = listOfNotNull(
            from?.let { "from=$it" },
            to?.let { "to=$it" },
        ).joinToString("&")
        return api.request(
            "/reseller/accounts/$accountId" + if (query.isEmpty()) "" else "?$query",
            responseType = com.velvinor.hotspot.data.model.ResellerAccountDetail::class.java,
            accessToken = requireToken(),
        )
    }

    /**
     * Both bounds are required here and placed in the query without encoding.
     */
    suspend fun posStatement(
        accountId: String,
        from: String,
        to: String,
    ): com.velvinor.hotspot.data.model.PeriodStatement = api.request(
        "/reseller/accounts/$accountId/statement?from=$from&to=$to",
        responseType = com.velvinor.hotspot.data.model.PeriodStatement::class.java,
        accessToken = requireToken(),
    )

    /** The statement of any one reseller's account, for the owner's supervising view. */
    suspend fun ownerStatement(
        resellerId: String,
        from: String?,
        to: String?,
    ): com.velvinor.hotspot.data.model.PeriodStatement = api.request(
        "/network-admin/resellers/$resellerId/statement?" + listOfNotNull(from?.let { "from=$it" }, to?.let { "to=$it" }).joinToString("&"),
        responseType = com.velvinor.hotspot.data.model.PeriodStatement::class.java,
        accessToken = requireToken(),
        networkSlug = ownerSlug(),
    )

    // Payout account.

    suspend fun payoutAccount(): com.velvinor.hotspot.data.model.PayoutAccount = api.request(
        "/network-admin/payout-account",
        responseType = com.velvinor.hotspot.data.model.PayoutAccount::class.java,
        accessToken = requireToken(),
        networkSlug = ownerSlug(),
    )

    /**
     * All three fields are trimmed before the PUT.
     */
    suspend fun setPayoutAccount(
        bankName: String,
        accountNumber: String,
        accountName: String,
    ): com.velvinor.hotspot.data.model.PayoutAccount = api.request(
        "/network-admin/payout-account",
        mapOf(
            "bank_name" to bankName.trim(),
            "account_number" to accountNumber.trim(),
            "account_name" to accountName.trim(),
        ),
        responseType = com.velvinor.hotspot.data.model.PayoutAccount::class.java,
        method = "PUT",
        accessToken = requireToken(),
        networkSlug = ownerSlug(),
    )

    // Hotspot portal host and portal file.

    suspend fun portalHostInfo(): com.velvinor.hotspot.data.model.PortalHostInfo = api.request(
        "/network-admin/portal-host",
        responseType = com.velvinor.hotspot.data.model.PortalHostInfo::class.java,
        accessToken = requireToken(),
        networkSlug = ownerSlug(),
    )

    /**
     * The host is trimmed before it is saved with PUT.
     */
    suspend fun setPortalHost(host: String): com.velvinor.hotspot.data.model.PortalHostInfo =
        api.request(
            "/network-admin/portal-host",
            mapOf("portal_host" to host.trim()),
            responseType = com.velvinor.hotspot.data.model.PortalHostInfo::class.java,
            method = "PUT",
            accessToken = requireToken(),
            networkSlug = ownerSlug(),
        )

    /** Asks the server to push the portal file to the router. */
    suspend fun pushPortalFile(): com.velvinor.hotspot.data.model.PortalPushResult = api.request(
        "/network-admin/portal-file/push",
        body = emptyMap<String, Any>(),
        responseType = com.velvinor.hotspot.data.model.PortalPushResult::class.java,
        accessToken = requireToken(),
        networkSlug = ownerSlug(),
    )

    /** The network's location and coverage areas. */
    suspend fun networkLocation(): com.velvinor.hotspot.data.model.NetworkLocationResult =
        api.request(
            "/network-admin/location",
            responseType = com.velvinor.hotspot.data.model.NetworkLocationResult::class.java,
            accessToken = tokenOrFail(),
            networkSlug = tokenStore.load()?.networkSlug,
        )

    /** PUT /network-admin/location — governorate, district and coverage areas. */
    suspend fun setNetworkLocation(
        governorateId: String?,
        districtId: String?,
        coverageAreas: List<String>,
    ): com.velvinor.hotspot.data.model.NetworkLocationResult = api.request(
        "/network-admin/location",
        buildMap {
            // coverage_areas is always sent, even when the list is empty, unlike in
            // completeNetworkOwnerRegistration; the location ids are omitted when null.
            governorateId?.let { put("governorate_id", it) }
            districtId?.let { put("district_id", it) }
            put("coverage_areas", coverageAreas)
        },
        responseType = com.velvinor.hotspot.data.model.NetworkLocationResult::class.java,
        method = "PUT",
        accessToken = tokenOrFail(),
        networkSlug = tokenStore.load()?.networkSlug,
    )

    /**
     * The default argument reads the store at call time, so me with no argument checks the current
     * session, while restoreSession passes its own token.
     */
    suspend fun me(accessToken: String? = tokenStore.load()?.accessToken): UserSummary {
        // Null and blank tokens both fail here with IllegalArgumentException before any request is
        // made.
        val token = accessToken.takeIf { !it.isNullOrBlank() }
            ?: throw IllegalArgumentException("تسجيل الدخول مطلوب.")
        // Authenticated reads carry the session's network slug, so the server reads the right network.
        val networkSlug = tokenStore.load()?.networkSlug
        return api.request(
            "/auth/me",
            responseType = UserSummary::class.java,
            accessToken = token,
            networkSlug = networkSlug,
        )
    }

    /**
     * The returned session takes networkSlug from the argument, not from the response, and is
     * saved at once. Calling with the default null therefore stores a session without a slug;
     * renewAccessToken passes the stored slug to keep it.
     */
    suspend fun refresh(
        refreshToken: String,
        networkSlug: String? = null,
    ): Session = api.request<Session>(
        "/auth/refresh",
        mapOf("refresh_token" to refreshToken),
        responseType = Session::class.java,
        networkSlug = networkSlug,
        isRefreshCall = true,
    ).copy(networkSlug = networkSlug).also { tokenStore.save(it) }

    /**
     * Renews the access token from the refresh half of a stored session. Serialised behind
     * [renewalLock]: if another request already renewed the token while this one was waiting for
     * the lock, the new token is returned as-is instead of spending the same refresh token again.
     */
    suspend fun renewAccessToken(): TokenRenewal {
        // This first snapshot, taken before waiting on the lock, records which refresh token this
        // caller saw fail.
        val held = tokenStore.load() ?: return TokenRenewal.Rejected
        return renewalLock.withLock {
            // Re-read inside the lock. logout and logoutAll clear the store under the same lock,
            // so an empty store here means the session ended while this caller waited, and the
            // result is Rejected.
            val now = tokenStore.load() ?: return TokenRenewal.Rejected
            // A different refresh token means another caller renewed while this one waited. For
            // example, A and B both hold R1; A renews and saves R2; B then sees R2 differ from R1
            // and returns the stored access token without a network call.
            if (now.refreshToken != held.refreshToken) {
                return TokenRenewal.Renewed(now.accessToken)
            }
            // Only this first attempt allows a connection retry.
            attemptRenewal(now.refreshToken, now.networkSlug, retryOnConnectFailure = true)
        }
    }

    private suspend fun attemptRenewal(
        refreshToken: String,
        networkSlug: String?,
        retryOnConnectFailure: Boolean,
    ): TokenRenewal = try {
        // refresh saves the new session while the lock is still held, so the next waiter's
        // comparison already sees it.
        TokenRenewal.Renewed(refresh(refreshToken, networkSlug).accessToken)
    } catch (exception: ApiException) {
        when {
            // Checked before the 4xx range so rate limiting is not taken as a refused token. 429
            // gives Unreachable, 401 or 403 gives Rejected, and 500 falls through to Unreachable.
            exception.statusCode == 429 -> TokenRenewal.Unreachable
            exception.statusCode in 400..499 -> TokenRenewal.Rejected
            else -> TokenRenewal.Unreachable
        }
    } catch (exception: ConnectException) {
        // Both connection-level failures share one retry path.
        connectionFailed(refreshToken, networkSlug, retryOnConnectFailure)
    } catch (exception: UnknownHostException) {
        connectionFailed(refreshToken, networkSlug, retryOnConnectFailure)
    } catch (exception: kotlinx.coroutines.CancellationException) {
        // Rethrown ahead of the generic Exception catch. That catch would otherwise swallow
        // coroutine cancellation, because CancellationException is an Exception subclass.
        throw exception
    } catch (exception: Exception) {
        // Everything else is unknown, not a verdict: report it as inconclusive rather than rejected.
        TokenRenewal.Unreachable
    }

    /**
     * A connection failure during renewal is retried once after a short pause; a second failure
     * is reported as unreachable.
     */
    private suspend fun connectionFailed(
        refreshToken: String,
        networkSlug: String?,
        retry: Boolean,
    ): TokenRenewal {
        // A second connection failure ends here, so renewal makes at most two attempts.
        if (!retry) return TokenRenewal.Unreachable
        // Suspends for 1.2 seconds while renewalLock is still held, so other callers of
        // renewAccessToken wait for the outcome.
        kotlinx.coroutines.delay(1_200)
        return attemptRenewal(refreshToken, networkSlug, retryOnConnectFailure = false)
    }

    /**
     * Server-side logout is best-effort: any failure of the request is swallowed by runCatching,
     * and the local session is cleared anyway.
     */
    suspend fun logout() {
        tokenStore.load()?.let { session ->
            runCatching {
                api.request<LogoutResult>(
                    "/auth/logout",
                    mapOf("refresh_token" to session.refreshToken),
                    responseType = LogoutResult::class.java,
                    networkSlug = session.networkSlug,
                )
            }
        }
        // Cleared under renewalLock, so a renewal already in progress finishes and saves first and
        // is then cleared, instead of saving a new session after the clear.
        renewalLock.withLock { tokenStore.clear() }
    }

    fun deviceUuid(): String = device.uuid()

    /** POST /auth/change-password — needs the session. */
    suspend fun changePassword(
        current: String,
        newPassword: String,
        confirmation: String,
    ): com.velvinor.hotspot.data.model.ChangePasswordResult {
        // Performs the same check as tokenOrFail, written inline; no network slug is sent.
        val token = tokenStore.load()?.accessToken?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("تسجيل الدخول مطلوب.")
        return api.request(
            "/auth/change-password",
            mapOf(
                "current_password" to current,
                "new_password" to newPassword,
                "new_password_confirmation" to confirmation,
                "device_uuid" to device.uuid(),
            ),
            responseType = com.velvinor.hotspot.data.model.ChangePasswordResult::class.java,
            accessToken = token,
        )
    }

    private fun tokenOrFail(): String = tokenStore.load()?.accessToken?.takeIf { it.isNotBlank() }
        ?: throw IllegalArgumentException("تسجيل الدخول مطلوب.")

    // Payment PIN and wallet.

    suspend fun pinStatus(): com.velvinor.hotspot.data.model.PinStatus = api.request(
        "/auth/pin", responseType = com.velvinor.hotspot.data.model.PinStatus::class.java,
        accessToken = tokenOrFail(),
    )

    /**
     * Setting the PIN requires the account password alongside the new PIN.
     */
    suspend fun setPin(password: String, pin: String): Map<String, Any?> = api.request(
        "/auth/pin/set", mapOf("password" to password, "pin" to pin),
        responseType = Map::class.java, accessToken = tokenOrFail(),
    )

    /**
     * Changes the PIN given the current one; the response map is returned as is.
     */
    suspend fun changePin(currentPin: String, newPin: String): Map<String, Any?> = api.request(
        "/auth/pin/change", mapOf("current_pin" to currentPin, "new_pin" to newPin),
        responseType = Map::class.java, accessToken = tokenOrFail(),
    )

    suspend fun verifyPin(pin: String): Map<String, Any?> {
        val response: Map<String, Any?> = api.request(
            "/auth/pin/verify", mapOf("pin" to pin),
            responseType = Map::class.java, accessToken = tokenOrFail(),
        )
        // A string payment_token from the response is stored in PaymentToken; a missing or
        // non-string value is passed as null.
        PaymentToken.set(response["payment_token"] as? String)
        return response
    }

    /**
     * Wallet and PIN calls use tokenOrFail and send no network slug.
     */
    suspend fun walletAccount(): com.velvinor.hotspot.data.model.WalletAccount = api.request(
        "/wallet/account",
        responseType = com.velvinor.hotspot.data.model.WalletAccount::class.java,
        accessToken = tokenOrFail(),
    )

    /**
     * Sends the account number and returns the raw response map.
     */
    suspend fun transferLookup(accountNo: String): Map<String, Any?> = api.request(
        "/wallet/transfers/lookup", mapOf("account_no" to accountNo),
        responseType = Map::class.java, accessToken = tokenOrFail(),
    )

    suspend fun transferQuote(
        accountNo: String, amount: Long, note: String?,
    ): com.velvinor.hotspot.data.model.TransferQuote = api.request(
        "/wallet/transfers/quote",
        buildMap {
            put("account_no", accountNo)
            // amount is sent as a decimal string; for example, 1500L becomes 1500 in quotes.
            put("amount", amount.toString())
            // note is trimmed and dropped when blank; account_no is always sent as given.
            note?.trim()?.takeIf { it.isNotEmpty() }?.let { put("note", it) }
        },
        responseType = com.velvinor.hotspot.data.model.TransferQuote::class.java,
        accessToken = tokenOrFail(),
    )

    /** PIN reset: request an OTP, verify it, then set the new PIN. */
    suspend fun pinResetRequest(password: String): com.velvinor.hotspot.data.model.OtpStart =
        api.request(
            "/auth/pin/reset/request", mapOf("password" to password, "device_uuid" to device.uuid()),
            responseType = com.velvinor.hotspot.data.model.OtpStart::class.java,
            accessToken = tokenOrFail(),
        )

    /**
     * Exchanges the OTP for a PinResetToken; pinReset then sends the reset token with the new PIN.
     */
    suspend fun pinResetVerify(verificationId: String, code: String):
        com.velvinor.hotspot.data.model.PinResetToken = api.request(
        "/auth/pin/reset/verify", mapOf("verification_id" to verificationId, "code" to code),
        responseType = com.velvinor.hotspot.data.model.PinResetToken::class.java,
        accessToken = tokenOrFail(),
    )

    suspend fun pinReset(resetToken: String, newPin: String): Map<String, Any?> = api.request(
        "/auth/pin/reset", mapOf("reset_token" to resetToken, "new_pin" to newPin),
        responseType = Map::class.java, accessToken = tokenOrFail(),
    )

    /** Platform transfer settings. */
    suspend fun adminTransferSettings(): com.velvinor.hotspot.data.model.TransferSettingsAdmin =
        api.request(
            "/platform/transfer-settings", responseType =
                com.velvinor.hotspot.data.model.TransferSettingsAdmin::class.java,
            accessToken = tokenOrFail(),
        )

    /**
     * PATCH, with the caller's map as the whole body.
     */
    suspend fun adminUpdateTransferSettings(
        body: Map<String, Any?>,
    ): com.velvinor.hotspot.data.model.TransferSettingsAdmin = api.request(
        "/platform/transfer-settings", body, responseType =
            com.velvinor.hotspot.data.model.TransferSettingsAdmin::class.java,
        method = "PATCH", accessToken = tokenOrFail(),
    )

    /**
     * PATCH of one user's controls; userId is placed in the path as given.
     */
    suspend fun adminUserTransferControls(
        userId: String, body: Map<String, Any?>,
    ): com.velvinor.hotspot.data.model.UserTransferControls = api.request(
        "/platform/users/$userId/transfer-controls", body,
        responseType = com.velvinor.hotspot.data.model.UserTransferControls::class.java,
        method = "PATCH", accessToken = tokenOrFail(),
    )

    suspend fun adminTransfers(query: String?): com.velvinor.hotspot.data.model.TransfersList {
        // query is trimmed; null or blank adds no suffix, and anything else is URL-encoded, so " a
        // b " becomes ?q=a+b.
        val suffix = query?.trim().takeIf { !it.isNullOrEmpty() }?.let {
            "?q=" + java.net.URLEncoder.encode(it, "UTF-8")
        } ?: ""
        return api.request(
            "/platform/transfers$suffix",
            responseType = com.velvinor.hotspot.data.model.TransfersList::class.java,
            accessToken = tokenOrFail(),
        )
    }

    /**
     * Sends the reason with the reversal request for the given transfer id.
     */
    suspend fun adminReverseTransfer(id: String, reason: String):
        com.velvinor.hotspot.data.model.TransferResult = api.request(
        "/platform/transfers/$id/reverse", mapOf("reason" to reason),
        responseType = com.velvinor.hotspot.data.model.TransferResult::class.java,
        accessToken = tokenOrFail(),
    )

    /**
     * Sends the quote id from transferQuote together with the PIN, the caller's idempotency key
     * and this device's uuid.
     */
    suspend fun transferExecute(
        quoteId: String, pin: String, key: String,
    ): com.velvinor.hotspot.data.model.TransferResult = api.request(
        "/wallet/transfers",
        mapOf(
            "quote_id" to quoteId, "pin" to pin,
            "idempotency_key" to key, "device_uuid" to device.uuid(),
        ),
        responseType = com.velvinor.hotspot.data.model.TransferResult::class.java,
        accessToken = tokenOrFail(),
    )

    suspend fun transferReceipt(
        id: String,
    ): com.velvinor.hotspot.data.model.TransferResult = api.request(
        "/wallet/transfers/$id",
        responseType = com.velvinor.hotspot.data.model.TransferResult::class.java,
        accessToken = tokenOrFail(),
    )

    suspend fun transfers(): com.velvinor.hotspot.data.model.TransfersList = api.request(
        "/wallet/transfers",
        responseType = com.velvinor.hotspot.data.model.TransfersList::class.java,
        accessToken = tokenOrFail(),
    )

    /**
     * The PIN travels in the request body together with the date range.
     */
    suspend fun statement(
        from: String, to: String, pin: String,
    ): com.velvinor.hotspot.data.model.WalletStatement = api.request(
        "/wallet/statement", mapOf("from" to from, "to" to to, "pin" to pin),
        responseType = com.velvinor.hotspot.data.model.WalletStatement::class.java,
        accessToken = tokenOrFail(),
    )

    /**
     * Sends the chosen mode string as given and returns the raw response map.
     */
    suspend fun setPaymentAuth(mode: String): Map<String, Any?> = api.request(
        "/auth/payment-auth", mapOf("mode" to mode),
        responseType = Map::class.java, accessToken = tokenOrFail(),
    )

    // Device keys.

    /** Registers THIS device's public key with the server; null when the device has no key. */
    suspend fun registerDeviceKey(): Map<String, Any?>? {
        // With no local key there is nothing to register, so the call returns null without a
        // request. restoreSession calls this and ignores any failure.
        val publicKey = DeviceKeyStore.publicKeyBase64()
            ?: return null
        return api.request(
            "/auth/device-keys",
            mapOf("public_key" to publicKey, "device_name" to device.deviceName()),
            responseType = Map::class.java, accessToken = tokenOrFail(),
        )
    }

    suspend fun deviceKeys(): com.velvinor.hotspot.data.model.DeviceKeysResult = api.request(
        "/auth/device-keys",
        responseType = com.velvinor.hotspot.data.model.DeviceKeysResult::class.java,
        accessToken = tokenOrFail(),
    )

    /**
     * Posts an empty body to approve the key with the given id.
     */
    suspend fun approveDeviceKey(keyId: String): Map<String, Any?> = api.request(
        "/auth/device-keys/$keyId/approve", emptyMap<String, Any>(),
        responseType = Map::class.java, accessToken = tokenOrFail(),
    )

    /**
     * request with Map<*, *> yields a star-projected map, which is cast unchecked to Map<String,
     * Any?>; the annotation silences that warning.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun removeDeviceKey(keyId: String): Map<String, Any?> = api.request<Map<*, *>>(
        "/auth/device-keys/$keyId", method = "DELETE",
        responseType = Map::class.java, accessToken = tokenOrFail(),
    ) as Map<String, Any?>

    /**
     * Reads the key id from DeviceKeyStore without a network call.
     */
    fun thisDeviceKeyId(): String? = DeviceKeyStore.keyId()

    // Sessions.

    suspend fun sessions(): com.velvinor.hotspot.data.model.SessionsResult =
        api.request(
            "/auth/sessions?device_uuid=" + java.net.URLEncoder.encode(device.uuid(), "UTF-8"),
            responseType = com.velvinor.hotspot.data.model.SessionsResult::class.java,
            accessToken = tokenStore.load()?.accessToken?.takeIf { it.isNotBlank() }
                ?: throw IllegalArgumentException("تسجيل الدخول مطلوب."),
        )

    /**
     * Revokes one session by id using the stored token, which must be present and non-blank.
     */
    suspend fun revokeSession(id: String): com.velvinor.hotspot.data.model.RevokeResult =
        api.request(
            "/auth/sessions/$id/revoke", emptyMap<String, Any>(),
            responseType = com.velvinor.hotspot.data.model.RevokeResult::class.java,
            accessToken = tokenStore.load()?.accessToken?.takeIf { it.isNotBlank() }
                ?: throw IllegalArgumentException("تسجيل الدخول مطلوب."),
        )

    /**
     * Sends this device's uuid in the body.
     */
    suspend fun revokeOtherSessions(): com.velvinor.hotspot.data.model.RevokeResult =
        api.request(
            "/auth/sessions/revoke-others",
            mapOf("device_uuid" to device.uuid()),
            responseType = com.velvinor.hotspot.data.model.RevokeResult::class.java,
            accessToken = tokenStore.load()?.accessToken?.takeIf { it.isNotBlank() }
                ?: throw IllegalArgumentException("تسجيل الدخول مطلوب."),
        )

    /**
     * Uses the stored access token directly. As in logout, a server failure is ignored and the
     * local store is always cleared.
     */
    suspend fun logoutAll() {
        tokenStore.load()?.let { session ->
            runCatching {
                api.request<LogoutResult>(
                    "/auth/logout-all", emptyMap<String, Any>(),
                    responseType = LogoutResult::class.java,
                    accessToken = session.accessToken,
                )
            }
        }
        renewalLock.withLock { tokenStore.clear() }
    }

    /** POST /auth/account/delete: deletes the account for good; the stored session goes with it. */
    suspend fun deleteAccount() {
        // If this request throws, the exception propagates and the stored session stays; the store
        // is cleared only after the server accepts the deletion.
        api.request<Map<*, *>>(
            "/auth/account/delete", emptyMap<String, Any>(),
            responseType = Map::class.java, accessToken = tokenOrFail(),
        )
        tokenStore.clear()
    }
}
