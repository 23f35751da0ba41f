package com.velvinor.hotspot.ui

import com.velvinor.hotspot.data.routeros.RouterOsConnection
import kotlin.jvm.internal.Ref

/**
 * RADIUS weighs 2 and a dns-name 1, so a RADIUS profile always outranks one with only a dns-name;
 * the top score is 3.
 */
private fun hotspotProfileScore(p: Map<String, String>): Int {
    val r = if (p["use-radius"] == "true" || p["use-radius"] == "yes") 2 else 0
    val d = if (!p["dns-name"].isNullOrBlank()) 1 else 0
    return r + d
}

// Reads the hotspot configuration from the MikroTik itself:
//   — /ip/hotspot/print          — hotspot servers (preferring enabled ones)
//   — /ip/hotspot/profile/print  — the profile each server uses; a profile
//       using RADIUS and having a dns-name scores highest.
// The picked server/profile supplies the server name, the auth system,
// and the portal domain (dns-name) and address (hotspot-address) used when
// none were given beforehand.
internal suspend fun detectMikroTikPortal(
    hotspotServerName: Ref.ObjectRef<String?>,
    authSystem: Ref.ObjectRef<String?>,
    finalPortalUrl: Ref.ObjectRef<String>,
    finalPortalIp: Ref.ObjectRef<String>,
    model: AuthViewModel,
    loginPage: Ref.ObjectRef<String?>,
    connection: RouterOsConnection,
) {
    // A failed command yields an empty list, so detection narrows instead of throwing.
    val hotspots = runCatching { connection.command("/ip/hotspot/print").rows }.getOrDefault(emptyList())
    val profiles = runCatching { connection.command("/ip/hotspot/profile/print").rows }.getOrDefault(emptyList())

    // Enabled servers only, or all when none is enabled; a server whose profile is missing is
    // dropped; on equal scores maxByOrNull keeps the first.
    val pickedServer = (hotspots.filter { it["disabled"] != "true" }.ifEmpty { hotspots }).mapNotNull { srv ->
        profiles.firstOrNull { it["name"] == srv["profile"] }?.let { srv to it }
    }.maxByOrNull { (_, prof) -> hotspotProfileScore(prof) }

    // Falls back to the first server's name when no server has a matching profile.
    hotspotServerName.element = pickedServer?.first?.get("name")
        ?: hotspots.firstOrNull()?.get("name")

    // Determine the auth system from the RouterOS version, installed
    // packages, the profile's RADIUS use and the configured RADIUS servers.
    authSystem.element = runCatching {
        // If this command fails, the whole block fails and authSystem becomes null.
        val identity = connection.command("/system/resource/print").rows.firstOrNull()
        val version = identity?.get("version") ?: ""
        val packages = runCatching { connection.command("/system/package/print").rows }.getOrDefault(emptyList())
        val userManagerInstalled =
            version.startsWith("6") && packages.any { it["name"] == "user-manager" && it["disabled"] != "true" }
        val radiusUsedInProfile =
            pickedServer?.second?.let { it["use-radius"] == "true" || it["use-radius"] == "yes" }
                ?: false
        // A hotspot RADIUS server counts as external when its address is
        // not one of the router's own addresses (interfaces or loopback).
        val ownIps = runCatching { connection.command("/ip/address/print").rows }
            .getOrDefault(emptyList())
            .mapNotNull { it["address"]?.substringBefore('/') }.toSet() + setOf("127.0.0.1", "::1")
        val radiusRows = runCatching { connection.command("/radius/print").rows }
            .getOrDefault(emptyList())
        val hotspotRadiusRows = radiusRows.filter {
            it["disabled"] != "true" && (it["service"] ?: "").contains("hotspot")
        }
        // A RADIUS row without an address compares as "", which is never in ownIps, so it counts
        // as external.
        val hasExternalRadius = hotspotRadiusRows.any { (it["address"] ?: "") !in ownIps }
        when {
            radiusUsedInProfile && hasExternalRadius -> "external_radius"
            userManagerInstalled -> "user_manager"
            !radiusUsedInProfile -> "hotspot_local"
            else -> "external_radius"
        }
    }.getOrNull()

    val dnsName = pickedServer?.second?.get("dns-name")?.trim().orEmpty()
    val hotspotAddr = pickedServer?.second?.get("hotspot-address")
        ?.substringBefore('/')?.trim().orEmpty()

    // Values already set by the caller take precedence over the detected ones.
    if (finalPortalUrl.element.isBlank()) finalPortalUrl.element = dnsName
    if (finalPortalIp.element.isBlank()) finalPortalIp.element = hotspotAddr

    if (finalPortalUrl.element.isBlank() && finalPortalIp.element.isBlank()) {
        throw IllegalStateException(
            "ما لقينا سيرفر هوتسبوت في الراوتر. تأكد إن الهوتسبوت شغّال، أو اكتب رابط صفحة الدخول من الإعدادات المتقدمة."
        )
    }

    // Blank values are dropped, so a single value shows without the separator.
    model.setDetectedPortal(listOf(finalPortalUrl.element, finalPortalIp.element).filter { it.isNotBlank() }.joinToString(" — "))

    // Look for a login page among the router's files (/file/print).
    loginPage.element = runCatching {
        val names = connection.command("/file/print").rows.mapNotNull { it["name"] }
        // login.html is preferred; a name matches at the root or inside any folder.
        listOf("login.html", "index.html").firstOrNull { cand ->
            names.any { it.endsWith("/$cand") || it == cand }
        }
    }.getOrNull()
}
