package com.velvinor.hotspot.ui

import com.velvinor.hotspot.data.model.LinkRouterResult

/** دمج إعداد الراوتر مع تحديد منفذ الإدارة (المنفذ المفحوص وإلا القيمة المُدخلة). */
suspend fun AuthViewModel.linkRouter(
    accessToken: String,
    liveApiPort: Int?,
    apiPortValue: Int,
    liveFtpPort: Int,
    loginPage: String?,
    hotspotServerName: String?,
    finalPortalUrl: String?,
    finalPortalIp: String?,
    authSystem: String?,
): LinkRouterResult = repository.linkRouter(
    accessToken = accessToken,
    localApiPort = liveApiPort ?: apiPortValue,
    localFtpPort = liveFtpPort,
    hotspotLoginPage = loginPage,
    hotspotServerName = hotspotServerName,
    portalUrl = finalPortalUrl,
    portalIp = finalPortalIp,
    authSystem = authSystem,
)
