/*
 * Builds the app's shared object graph once from a Context: one config, Gson, device identity,
 * token store, API client, probe client and network observer, which are then handed to the
 * repositories. Most repositories share the same ApiClient and SecureTokenStore, and the auth
 * repository is wired back into ApiClient for token renewal.
 */
package com.velvinor.hotspot.di

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.data.AuthRepository
import com.velvinor.hotspot.data.HotspotRepository
import com.velvinor.hotspot.data.LocationsRepository
import com.velvinor.hotspot.data.MarketplaceRepository
import com.velvinor.hotspot.data.PlatformAdminRepository
import com.velvinor.hotspot.data.PppoeRepository
import com.velvinor.hotspot.data.WalletRepository
import com.velvinor.hotspot.data.hotspot.NetworkProbeClient
import com.velvinor.hotspot.data.network.ApiClient
import com.velvinor.hotspot.security.SecureTokenStore
import com.velvinor.hotspot.system.AndroidNetworkObserver
import com.velvinor.hotspot.system.DeviceIdentity
import com.velvinor.hotspot.system.RouterDns

class AppContainer(context: Context) {
    val appContext: Context = context.applicationContext

    /**
     * Kotlin runs init blocks and property initializers top to bottom, so this call must stay
     * above apiClient for RouterDns to be ready when ApiClient is built.
     */
    init { RouterDns.init(appContext) }  // تهيئة RouterDns قبل إنشاء طبقة الشبكة

    val config = AppConfig()
    /**
     * HTML escaping is off, so characters such as <, > and & are written as-is rather than as
     * unicode escapes.
     */
    val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    val deviceIdentity = DeviceIdentity(appContext)
    val tokenStore = SecureTokenStore(appContext, gson)
    val apiClient = ApiClient(config, gson)
    val networkProbeClient = NetworkProbeClient()
    val networkObserver = AndroidNetworkObserver(appContext)

    /**
     * ApiClient is built before the auth repository, so the token-renewal callback is attached
     * afterwards; each refresh that ApiClient triggers calls back into renewAccessToken.
     */
    val authRepository = AuthRepository(apiClient, tokenStore, deviceIdentity).also { auth ->
        apiClient.refreshAccessToken = { auth.renewAccessToken() }
    }
    val hotspotRepository = HotspotRepository(apiClient, networkProbeClient, tokenStore, deviceIdentity)
    val marketplaceRepository = MarketplaceRepository(apiClient, tokenStore)
    val walletRepository = WalletRepository(apiClient, tokenStore)
    val locationsRepository = LocationsRepository(apiClient)
    val pppoeRepository = PppoeRepository(apiClient, tokenStore)
    val platformAdminRepository = PlatformAdminRepository(apiClient, tokenStore)
}
