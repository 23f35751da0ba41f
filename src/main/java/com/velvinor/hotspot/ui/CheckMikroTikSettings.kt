/*
 * Verifies the router really holds what the link script set up, reading print commands over the
 * RouterOS connection and matching rows by name or comment, with fixed defaults when link.names
 * lacks a value. Tunnel and admin account are always checked; the NAS entry and RADIUS rule only
 * when authSystem is null or user_manager. Any gaps end in one IllegalStateException.
 */
package com.velvinor.hotspot.ui

import com.velvinor.hotspot.data.model.LinkRouterResult
import com.velvinor.hotspot.data.routeros.RouterOsConnection

/** يتحقّق أن سكربت الراوتر فعلاً نفّذ على الراوتر; وإلا يرمي خطأ يُفصّل النواقص. */
suspend fun checkMikroTikSettings(connection: RouterOsConnection, authSystem: String?, link: LinkRouterResult) {
    val missing = mutableListOf<String>()
    val tunnel = link.names?.tunnel ?: "Velvinor VPN"
    val sstp = connection.command("/interface/sstp-client/print").rows.firstOrNull { it["name"] == tunnel }
    when {
        sstp == null -> missing += "نفق SSTP"
        // An existing but disabled tunnel also counts as missing.
        sstp["disabled"] == "true" -> missing += "النفق معطّل"
    }
    val admin = link.names?.admin ?: "velvinor"
    val user = connection.command("/user/print").rows.firstOrNull { it["name"] == admin }
    if (user == null) missing += "حساب الإدارة"
    if (authSystem == null || authSystem == "user_manager") {
        val nasName = link.names?.nas ?: "velvinor"
        // A failing User Manager command yields null, reported as missing rather than aborting.
        val nas = runCatching {
            connection.command("/tool/user-manager/router/print").rows.firstOrNull { it["name"] == nasName }
        }.getOrNull()
        if (nas == null) missing += "قيد الراديوس في اليوزر مانجر"
        val filterName = link.names?.filter ?: "Velvinor RADIUS"
        val rule = connection.command("/ip/firewall/filter/print").rows.firstOrNull { (it["comment"] ?: "") == filterName }
        if (rule == null) missing += "قاعدة قبول الراديوس"
    }
    if (missing.isNotEmpty()) {
        val version = runCatching {
            connection.command("/system/resource/print").rows.firstOrNull()?.get("version")
        }.getOrNull().orEmpty()
        // A failed version lookup gives an empty string, so no RouterOS 7 note is added.
        val newerRouterOs = version.startsWith("7")
        throw IllegalStateException(
            "لم يُنفَّذ كل شيء على الراوتر — الناقص: " + missing.joinToString("، ") +
                if (newerRouterOs) ". الراوتر يعمل بـ RouterOS $version، ومسار اليوزر مانجر فيه مختلف." else "."
        )
    }
}
