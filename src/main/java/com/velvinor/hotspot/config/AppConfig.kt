package com.velvinor.hotspot.config

import com.velvinor.hotspot.data.model.ClientAppConfig

data class AppConfig(
    val baseUrl: String = apiBase("https://api.example/api/v1/"),
    val networkSlug: String = "velvinor",
    val appName: String = "إشعار",
    val networkName: String = "إشعار",
    val primaryColor: String = "#7C5CFF",
    val supportText: String = "الدعم الفني",
    val supportDomain: String = "",
    val hotspotUrl: String = "",
    val networkProbeUrl: String = "",
    val notificationsEnabled: Boolean = true
) {
    /**
     * A null remote keeps every local value. Otherwise supportText falls back to the local value,
     * and a null supportDomain becomes empty.
     */
    fun withRemote(remote: ClientAppConfig?): AppConfig {
        if (remote == null) return this
        return copy(
            networkSlug = remote.networkSlug,
            networkName = remote.networkName,
            primaryColor = primaryColor,
            supportText = remote.supportText ?: supportText,
            supportDomain = remote.supportDomain.orEmpty(),
            hotspotUrl = remote.hotspotUrl,
            networkProbeUrl = remote.networkProbeUrl,
            notificationsEnabled = remote.notificationsEnabled
        )
    }

    companion object {
        /**
         * The API base, or the one that the system property velvinor.api.base sets (for example
         * http://127.0.0.1:8787/api/v1/, the stand-in on this machine) for every API host the
         * code names.
         */
        fun apiBase(default: String): String = System.getProperty("velvinor.api.base") ?: default
    }
}
