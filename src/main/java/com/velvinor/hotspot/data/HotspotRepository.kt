/*
 * Wraps an API client and a local network probe behind suspend calls for portal discovery, hotspot
 * cards, alerts and notifications. The discovery methods fetch the portal's fingerprint JSON and
 * local portal assets through the probe client. Most of those fetches are wrapped in runCatching,
 * so a failure falls through to the next source or to null. The server methods build maps, add
 * optional fields only when they are present, and pass them to api.request with a token read fresh
 * from the token store, so those calls need a stored sign-in. The only shared state this code
 * changes is the API client's active network slug, which useNetwork sets.
 */
package com.velvinor.hotspot.data

import android.util.Log
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.velvinor.hotspot.data.hotspot.NetworkProbeClient
import com.velvinor.hotspot.data.hotspot.NetworkProbeResult
import com.velvinor.hotspot.data.model.AlertPreferencesResult
import com.velvinor.hotspot.data.model.AlertSettingsResult
import com.velvinor.hotspot.data.model.CardHistoryResult
import com.velvinor.hotspot.data.model.CardUnlinkResult
import com.velvinor.hotspot.data.model.ClientAppConfig
import com.velvinor.hotspot.data.model.CurrentCardResult
import com.velvinor.hotspot.data.model.FeedSeenResult
import com.velvinor.hotspot.data.model.HotspotCardSummary
import com.velvinor.hotspot.data.model.LinkCardNowResult
import com.velvinor.hotspot.data.model.LinkStatusResult
import com.velvinor.hotspot.data.model.NetworkAlertPreferencesResult
import com.velvinor.hotspot.data.model.NetworkIdentificationResult
import com.velvinor.hotspot.data.model.NotificationFeedResult
import com.velvinor.hotspot.data.model.NotificationsResult
import com.velvinor.hotspot.data.model.OperationsResult
import com.velvinor.hotspot.data.model.PortalObservationResult
import com.velvinor.hotspot.data.model.RaisedAlertResult
import com.velvinor.hotspot.data.network.ApiClient
import com.velvinor.hotspot.hotspot.sanitizeHotspotNetworkName
import com.velvinor.hotspot.monitor.PortalNameReader
import com.velvinor.hotspot.monitor.PortalStatusSnapshot
import com.velvinor.hotspot.security.SecureTokenStore
import com.velvinor.hotspot.system.DeviceIdentity

/**
 * Keeps no mutable state of its own; every call goes straight to one of the four injected
 * collaborators.
 */
class HotspotRepository(
    private val api: ApiClient,
    private val probeClient: NetworkProbeClient,
    private val tokenStore: SecureTokenStore,
    private val device: DeviceIdentity
) {
    // إعدادات التطبيق، مع اسم الشبكة المختصر إن مُرِّر (بعد قصّ الفراغات).
    suspend fun appConfig(networkSlug: String? = null): ClientAppConfig =
        api.request("/app/config", networkSlug = networkSlug?.trim()?.takeIf { it.isNotEmpty() })

    // اسم الشبكة المحلّيّة: من بصمة البوّابة أوّلاً، ثم من ملفّات إعداد البوّابة وصفحات الدخول.
    suspend fun readLocalNetworkName(portalUrl: String): String? {
        // الأولويّة لبصمة البوّابة.
        fingerprintName(portalUrl)?.let { return it }
        // Assets are fetched from the origin the portal resolves to, or from the given URL when
        // resolution returns null. This call is not wrapped in runCatching, so an exception from
        // it reaches the caller.
        val assetBase = probeClient.resolvePortalOrigin(portalUrl) ?: portalUrl
        // Only the first config file that loads with a non-null body is kept, and later names are
        // not fetched. If every file fails, configJs stays null.
        val configJs = PORTAL_CONFIG_FILES.firstNotNullOfOrNull { file ->
            runCatching { probeClient.fetchPortalAsset(assetBase, file) }.getOrNull()
        }
        // Pages are tried in PORTAL_PAGES order, and the same configJs is passed with each one. A
        // page that fails to load hands null html to the reader.
        for (page in PORTAL_PAGES) {
            val html = runCatching { probeClient.fetchPortalAsset(assetBase, page) }.getOrNull()
            val raw = PortalNameReader.read(html, configJs)
            // قطِّع الحطام البادئ/اللاحق (مثل "side VELVINOR-20Mbps").
            if (raw != null) return sanitizeHotspotNetworkName(raw) ?: raw
        }
        // Reached only when no page gave a name. The config script is read alone, and this result
        // is not passed through sanitizeHotspotNetworkName.
        return PortalNameReader.read(null, configJs)
    }

    // يبحث عن عنوان بوّابة الحالة بين العناوين المرشّحة.
    suspend fun findPortalAddress(candidates: List<String>): String? {
        // Blank entries and duplicates are removed first, so each distinct candidate is probed
        // directly once. For example, ["a", " ", "a", "b"] probes "a" and then "b".
        for (candidate in candidates.filter { it.isNotBlank() }.distinct()) {
            // المحاولة المباشرة أوّلاً.
            val direct = portalAddressFromFile(candidate)
            Log.i("VelvinorPortal", "try $candidate -> ${direct ?: "no file"}")
            if (direct != null) return direct
            // احتياطيّ: بعض البوّابات تحوّل إلى عنوان آخر فيُجاب هناك.
            val resolved = runCatching { probeClient.resolvePortalOrigin(candidate) }.getOrNull()
            // The redirect target is probed only when it differs from the candidate, so an origin
            // that resolves to itself is not fetched twice.
            if (resolved != null && resolved != candidate) {
                val redirected = portalAddressFromFile(resolved)
                Log.i("VelvinorPortal", "try $resolved (redirect) -> ${redirected ?: "no file"}")
                if (redirected != null) return redirected
            }
        }
        // Returned when no candidate gave an address, either directly or after a redirect.
        return null
    }

    // يستخرج عنوان بوّابة الحالة من البصمة: حقل portal_url الكامل
    // مثل "portal.example:8080" (بدون http) — أو portal_ip.
    suspend fun portalAddressFromFile(portalUrl: String): String? {
        // A failed fetch, a null body and a body that is not a JSON object all end in null, so
        // callers cannot tell these cases apart.
        val body = runCatching { probeClient.fetchFingerprint(portalUrl) }.getOrNull() ?: return null
        val obj = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull() ?: return null
        // portal_url أوّلاً، ثم portal_ip احتياطيّاً.
        obj.portalAddressField("portal_url")?.let { raw ->
            return if (raw.startsWith("http", ignoreCase = true)) raw else "http://$raw"
        }
        for (key in listOf("portal_ip")) {
            obj.portalAddressField(key)?.let { return "http://$it" }
        }
        return null
    }

    /**
     * A missing key gives null from get. Gson's asString throws for values such as JSON null or
     * objects, and runCatching turns that into null. Values are trimmed, and a blank result counts
     * as absent.
     */
    private fun JsonObject.portalAddressField(key: String): String? =
        runCatching { get(key)?.asString?.trim()?.takeIf { it.isNotBlank() } }.getOrNull()

    // يجلب بصمة البوّابة ويقرأ منها network_name.
    private suspend fun fingerprintName(portalUrl: String): String? {
        // Makes its own fingerprint request. Because readLocalNetworkName calls this first, a name
        // lookup always starts with one fingerprint fetch before any portal asset.
        val body = runCatching { probeClient.fetchFingerprint(portalUrl) }.getOrNull() ?: return null
        return runCatching {
            // network_name must be a non-blank string. It is returned without trimming and without
            // the sanitizing applied to names read from pages.
            JsonParser.parseString(body).asJsonObject.get("network_name")
                ?.asString?.takeIf { it.isNotBlank() }
        }.getOrNull()
    }

    // 1) كشف الشبكة عبر عنوان الفحص وعنوان البوّابة.
    suspend fun detectNetwork(config: ClientAppConfig): NetworkProbeResult =
        probeClient.detect(config.networkProbeUrl, config.hotspotUrl)

    // 1ب) كشف البوّابة عبر أكثر من عنوان محتمل.
    suspend fun detectHotspotAtGateway(origins: List<String>): NetworkProbeResult =
        probeClient.detectAtGateway(origins)

    // 2) هل نحن فعلياً داخل هذه الشبكة؟ (لا يغيّر شيئاً)
    suspend fun isInsideNetwork(config: ClientAppConfig): Boolean =
        probeClient.isReachable(config.networkProbeUrl)

    // 3) ما الشبكة التي أنا عليها؟ (بصمة البوّابة)
    suspend fun identifyNetwork(portalUrl: String?, checkedUrl: String?): NetworkIdentificationResult {
        // A fingerprint is attempted only for a non-null portalUrl. A failed fetch or parse leaves
        // it null, and identification still goes ahead with just the two URLs.
        val fingerprint = if (portalUrl != null) {
            runCatching { probeClient.fetchFingerprint(portalUrl) }.getOrNull()?.let { body ->
                runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull()
            }
        } else null
        // portal_url and checked_url are always in the body, even when null, while fingerprint is
        // added only if it parsed as an object.
        val body = mutableMapOf<String, Any?>(
            "portal_url" to portalUrl,
            "checked_url" to checkedUrl
        )
        if (fingerprint != null) body["fingerprint"] = fingerprint
        // Passes a null token instead of calling accessToken(), so this request can run before
        // sign-in, unlike the card and alert calls.
        return api.request("/app/identify-network", body, accessToken = null)
    }

    // حالة الربط لا يمكن قراءتها إلا لمن يملك جلسة دخول.
    suspend fun linkStatus(): LinkStatusResult =
        api.request("/hotspot/link-status", accessToken = accessToken())

    /**
     * accessToken() runs before the request is built, so with no stored session this throws
     * IllegalStateException and nothing is sent.
     */
    suspend fun currentCard(): CurrentCardResult =
        api.request("/cards/current", accessToken = accessToken())

    // إخبار الـ API بالشبكة النشطة.
    fun useNetwork(slug: String?) {
        // The slug is trimmed, and a whitespace-only slug such as "  " is stored as null instead
        // of an empty value. This follows the same rule appConfig uses.
        api.activeNetworkSlug = slug?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * range is placed into the query string as given, with no URL encoding.
     */
    @Suppress("SameParameterValue")
    suspend fun operations(range: String): OperationsResult =
        api.request("/operations?range=$range", accessToken = accessToken())

    /**
     * Uses the same range handling as operations, on the network-scoped path.
     */
    suspend fun networkOperations(range: String): OperationsResult =
        api.request("/operations/network?range=$range", accessToken = accessToken())

    // سجلّ كروتي المربوطة سابقاً.
    suspend fun cardHistory(): CardHistoryResult =
        api.request("/cards/history", accessToken = accessToken())

    // فكّ ربط كرت واحد (DELETE /cards/{id}/link).
    suspend fun unlinkCard(cardId: String): CardUnlinkResult =
        api.request(
            "/cards/$cardId/link",
            accessToken = accessToken(),
            method = "DELETE"
        )

    // ربط كرت جديد فوراً: يمرّر اسم الشبكة والمضيف واسم مستخدم البوّابة المُكتشفين على الجهاز.
    suspend fun linkCardNow(
        hotspotUsername: String,
        dataThresholdBytes: String,
        timeThresholdSeconds: Long,
        networkName: String? = null,
        portalHost: String? = null,
        portalUsername: String? = null
    ): LinkCardNowResult {
        // The byte threshold travels as a string and the seconds threshold as a Long. Only the
        // username is trimmed.
        val body = mutableMapOf<String, Any>(
            "hotspot_username" to hotspotUsername.trim(),
            "data_threshold_bytes" to dataThresholdBytes,
            "time_threshold_seconds" to timeThresholdSeconds
        )
        // الحقول المكتشفة تُرسل فقط إن وُجدت.
        networkName?.let { body["network_name"] = it }
        // networkName and portalHost are added whenever they are non-null, even if blank, whereas
        // portalUsername is skipped when blank.
        portalHost?.let { body["portal_host"] = it }
        portalUsername?.takeIf { it.isNotBlank() }?.let { body["portal_username"] = it }
        return api.request("/hotspot/link-card-now", body, accessToken = accessToken())
    }

    /**
     * Passes an empty map as the body and names no method, so api.request's default applies.
     * clearFeed and markNotificationFeedSeen follow the same pattern.
     */
    suspend fun refreshCard(cardId: String): HotspotCardSummary =
        api.request(
            "/cards/$cardId/refresh",
            mapOf<String, Any>(),
            accessToken = accessToken()
        )

    // إعدادات إشعارات الكرت.
    suspend fun alertPreferences(cardId: String): AlertPreferencesResult =
        api.request("/cards/$cardId/alert-preferences", accessToken = accessToken())

    suspend fun updateAlertPreferences(
        cardId: String,
        dataThresholdBytes: String,
        timeThresholdSeconds: Long,
        channels: List<String>? = null
    ): AlertPreferencesResult {
        // Both enable flags are fixed to true, so every call through here turns data and time
        // alerts on, whatever their earlier state.
        val body = mutableMapOf<String, Any>(
            "data_alert_enabled" to true,
            "data_threshold_bytes" to dataThresholdBytes,
            "time_alert_enabled" to true,
            "time_threshold_seconds" to timeThresholdSeconds
        )
        // إن مُرِّرت نُحدّث القنوات.
        if (channels != null) body["channels"] = channels
        // A null channels argument leaves the key out entirely, while an empty list is still sent.
        return api.request(
            "/cards/$cardId/alert-preferences",
            body, accessToken = accessToken(), method = "PUT"
        )
    }

    suspend fun notifications(): NotificationsResult =
        api.request("/notifications", accessToken = accessToken())

    // سجلّ إشعارات التنبيهات الذي أرسلتها الكروت المربوطة.
    suspend fun notificationFeed(): NotificationFeedResult =
        api.request("/notifications/feed", accessToken = accessToken())

    // إخفاء تنبيه واحد من السجلّ.
    suspend fun hideFeedItem(id: String): Map<String, Any> =
        api.request(
            "/notifications/feed/$id",
            accessToken = accessToken(),
            method = "DELETE"
        )

    // مسح سجلّ الإشعارات.
    suspend fun clearFeed(): Map<String, Any> =
        api.request(
            "/notifications/feed/clear",
            mapOf<String, Any>(),
            accessToken = accessToken()
        )

    // تسجيل أنّ كلّ إشعارات السجلّ قُرئت.
    suspend fun markNotificationFeedSeen(): FeedSeenResult =
        api.request(
            "/notifications/feed/seen",
            mapOf<String, Any>(),
            accessToken = accessToken()
        )

    // إعدادات التنبيهات.
    suspend fun alertSettings(): AlertSettingsResult =
        api.request("/alerts/settings", accessToken = accessToken())

    // إرسال تنبيه حدث فعليّ (استهلاك/انقضاء) إلى الخادم.
    suspend fun raiseAlert(
        cardNumber: String,
        kind: String,
        networkName: String?,
        statusHost: String?,
        thresholdBytes: String? = null,
        thresholdSeconds: Long? = null,
        remainingBytes: String? = null,
        remainingSeconds: Long? = null,
        remainingDays: Int? = null,
        expiresAt: String? = null,
        whatsapp: Boolean = true,
        networkId: String? = null
    ): RaisedAlertResult {
        // The cardNumber argument is sent under card_username. kind is forwarded as given, without
        // checks.
        val body = mutableMapOf<String, Any>(
            "card_username" to cardNumber,
            "kind" to kind
        )
        // Network name and status host are dropped when blank. The threshold and remaining values
        // below are added whenever they are non-null, with no blank check.
        networkName?.takeIf { it.isNotBlank() }?.let { body["network_name"] = it }
        statusHost?.takeIf { it.isNotBlank() }?.let { body["status_host"] = it }
        thresholdBytes?.let { body["threshold_bytes"] = it }
        thresholdSeconds?.let { body["threshold_seconds"] = it }
        // بيانات الاستعلام الفعليّة (تختلف عن حدود التنبيه).
        remainingBytes?.let { body["remaining_bytes"] = it }
        // Remaining bytes travel as a string, remaining seconds as a Long and days as an Int, each
        // keeping the type of its parameter.
        remainingSeconds?.let { body["remaining_seconds"] = it }
        remainingDays?.let { body["remaining_days"] = it }
        expiresAt?.let { body["expires_at"] = it }
        // Always present in the body, defaulting to true when the caller omits it.
        body["whatsapp"] = whatsapp
        // معرّف الشبكة إن وُجد.
        networkId?.takeIf { it.isNotBlank() }?.let { body["network_id"] = it }
        // Needs a stored session; accessToken() throws before sending when there is none.
        return api.request("/alerts/raise", body, accessToken = accessToken())
    }

    // تحديث إعدادات تنبيهات شبكة واحدة؛ تُرسل الحقول المُمرَّرة فقط.
    suspend fun updateNetworkAlertPreferences(
        networkId: String,
        dataThresholdBytes: String? = null,
        dataAlertEnabled: Boolean? = null,
        timeThresholdSeconds: Long? = null,
        timeAlertEnabled: Boolean? = null,
        appAlertEnabled: Boolean? = null,
        whatsappAlertEnabled: Boolean? = null
    ): NetworkAlertPreferencesResult {
        // The body starts empty, so with every argument null the PUT still goes out with no
        // fields.
        val body = mutableMapOf<String, Any>()
        dataThresholdBytes?.let { body["data_threshold_bytes"] = it }
        dataAlertEnabled?.let { body["data_alert_enabled"] = it }
        timeThresholdSeconds?.let { body["time_threshold_seconds"] = it }
        timeAlertEnabled?.let { body["time_alert_enabled"] = it }
        appAlertEnabled?.let { body["app_alert_enabled"] = it }
        whatsappAlertEnabled?.let { body["whatsapp_alert_enabled"] = it }
        // networkId is inserted into the path as given, with no encoding.
        return api.request(
            "/alerts/settings/networks/$networkId",
            body, accessToken = accessToken(), method = "PUT"
        )
    }

    // تسجيل عيّنة من رصيد البوّابة.
    suspend fun reportPortalObservation(
        cardId: String,
        statusHost: String,
        snapshot: PortalStatusSnapshot,
        portalUsername: String? = null
    ): PortalObservationResult {
        // cardId is sent as hotspot_card_id, and statusHost is sent without trimming.
        val body = mutableMapOf<String, Any>(
            "hotspot_card_id" to cardId,
            "status_host" to statusHost
        )
        // اسم مستخدم البوّابة الحقيقيّ إن وُجد.
        portalUsername?.trim()?.takeIf { it.isNotEmpty() }?.let { body["portal_username"] = it }
        // Byte counts are sent as decimal strings via toString. Each confidence enum name is
        // lowercased.
        snapshot.dataRemainingBytes?.let {
            body["data_remaining_bytes"] = it.value.toString()
            body["data_remaining_confidence"] = it.confidence.name.lowercase()
        }
        // Used bytes carry no confidence field, unlike the remaining-data and remaining-time
        // values.
        snapshot.dataUsedBytes?.let {
            body["data_used_bytes"] = it.value.toString()
        }
        snapshot.timeRemainingSeconds?.let {
            // Seconds go out as the raw value, not as a string like the byte counts above.
            body["time_remaining_seconds"] = it.value
            body["time_remaining_confidence"] = it.confidence.name.lowercase()
        }
        return api.request("/portal-observations", body, accessToken = accessToken())
    }

    // تسجيل انتهاء جلسة البوّابة لهذا الكرت.
    suspend fun reportPortalSessionEnded(
        cardId: String,
        statusHost: String
    ): PortalObservationResult {
        // Uses the same endpoint as reportPortalObservation, marked by session_ended = true and
        // carrying no balance fields.
        val body = mutableMapOf<String, Any>(
            "hotspot_card_id" to cardId,
            "status_host" to statusHost,
            "session_ended" to true
        )
        return api.request("/portal-observations", body, accessToken = accessToken())
    }

    /**
     * The token store is read on every call. A null stored entry or a null accessToken throws
     * IllegalStateException before any request is made.
     */
    private fun accessToken(): String =
        tokenStore.load()?.accessToken ?: throw IllegalStateException("تسجيل الدخول مطلوب.")

    /**
     * Both lists are tried in their listed order. For config files, the first load that succeeds
     * ends the search.
     */
    private companion object {
        // ملفّات إعداد البوّابة المحليّة المعروفة، تُجرَّب بالترتيب.
        val PORTAL_CONFIG_FILES = listOf("config.js", "conf.js", "js/config.js")
        // صفحات الدخول المحلّيّة المعتادة لبوّابات الواي فاي، تُجرَّب بالترتيب.
        val PORTAL_PAGES = listOf("login", "login.html", "index.html", "")
    }
}
