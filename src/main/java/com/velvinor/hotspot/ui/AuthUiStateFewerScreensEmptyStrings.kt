/*
 * Holds one immutable snapshot of everything the authentication and app screens display. This
 * covers OTP sign-in and registration, location picking, platform-admin tabs and two-factor setup,
 * network deletion, subscriptions, hotspot and router setup, card inventory and usage, and top-up
 * review. Every property has a default, so a no-argument constructor gives a starting state on the
 * splash screen with nothing loaded. Missing values are written as empty strings, empty lists,
 * null, false or zero. Because it is a data class, a change is made by calling copy with only the
 * changed properties; the rest carry over unchanged.
 */
package com.velvinor.hotspot.ui

import com.velvinor.hotspot.data.model.ActivityRow
import com.velvinor.hotspot.data.model.AdminTopupRequest
import com.velvinor.hotspot.data.model.CardUsageDetail
import com.velvinor.hotspot.data.model.CardUsageSummary
import com.velvinor.hotspot.data.model.ClientAppConfig
import com.velvinor.hotspot.data.model.District
import com.velvinor.hotspot.data.model.Governorate
import com.velvinor.hotspot.data.model.HotspotCardSummary
import com.velvinor.hotspot.data.model.InventoryReport
import com.velvinor.hotspot.data.model.MarketplacePackage
import com.velvinor.hotspot.data.model.NetworkAdminDashboard
import com.velvinor.hotspot.data.model.NetworkCardExport
import com.velvinor.hotspot.data.model.NetworkCardHistory
import com.velvinor.hotspot.data.model.NetworkDeletionPreview
import com.velvinor.hotspot.data.model.OtpWhatsApp
import com.velvinor.hotspot.data.model.OwnerNetworkOption
import com.velvinor.hotspot.data.model.PlatformHealth
import com.velvinor.hotspot.data.model.PlatformNetwork
import com.velvinor.hotspot.data.model.PlatformOrdersPage
import com.velvinor.hotspot.data.model.PlatformOverview
import com.velvinor.hotspot.data.model.PlatformTransaction
import com.velvinor.hotspot.data.model.PlatformUser
import com.velvinor.hotspot.data.model.PlatformUserDetailResult
import com.velvinor.hotspot.data.model.PlatformVoucher
import com.velvinor.hotspot.data.model.RouterStatusResult
import com.velvinor.hotspot.data.model.Session
import com.velvinor.hotspot.data.model.SubscriptionChallenge
import com.velvinor.hotspot.data.model.SubscriptionLockout
import com.velvinor.hotspot.data.model.SubscriptionNetwork
import com.velvinor.hotspot.data.model.SubscriptionPackage
import com.velvinor.hotspot.data.model.SubscriptionRenewalResult
import com.velvinor.hotspot.data.model.SubscriptionSignInResult
import com.velvinor.hotspot.data.model.TwoFactorSetup
import com.velvinor.hotspot.data.model.TwoFactorStatus

/**
 * The defaults mark a fresh session. The screen is SPLASH, networkPresence is ONLINE and
 * networkLicenseState is ACTIVE. routerCount is 1 with routerIndex 0, and cardGeneration is a new
 * CardGenerationState. Most features pair their data with their own loading or busy flag, such as
 * inventory with inventoryLoading or cardUsageDetail with cardUsageDetailLoading. Each such flag
 * can change on its own without touching other features. The generated equals compares every
 * property, and lists are compared by content. Two states are therefore equal only when all fields
 * match: for example, a copy that changes only error from an empty string to a message is a
 * different state.
 */
data class AuthUiState(
    val screen: AuthScreen = AuthScreen.SPLASH,
    val isPlatformAdmin: Boolean = false,
    val platform2fa: TwoFactorStatus? = null,
    val platform2faSetup: TwoFactorSetup? = null,
    val platform2faBusy: Boolean = false,
    val platform2faError: String = "",
    val platformTab: PlatformAdminTab = PlatformAdminTab.OVERVIEW,
    val homeRefreshing: Boolean = false,
    val platformLoading: Boolean = false,
    val platformOverview: PlatformOverview? = null,
    val platformNetworks: List<PlatformNetwork> = emptyList(),
    val networkDeletionTarget: PlatformNetwork? = null,
    val networkStatusBusyId: String = "",
    val networkDeletionPreview: NetworkDeletionPreview? = null,
    val networkDeletionLoading: Boolean = false,
    val networkDeletionBusy: Boolean = false,
    val networkCardExport: NetworkCardExport? = null,
    val networkDeletionIntegrationFailed: Boolean = false,
    val platformUsers: List<PlatformUser> = emptyList(),
    val platformUserQuery: String = "",
    val platformSelectedUser: PlatformUserDetailResult? = null,
    val platformOrders: PlatformOrdersPage? = null,
    val platformLedger: List<PlatformTransaction> = emptyList(),
    val platformVoucher: PlatformVoucher? = null,
    val platformGovernorateId: String = "",
    val platformGovernorateName: String = "",
    val platformDistrictId: String = "",
    val platformDistrictName: String = "",
    val isLoading: Boolean = false,
    val error: String = "",
    val notice: String = "",
    val phone: String = "",
    val verificationId: String = "",
    val otpWhatsApp: OtpWhatsApp? = null,
    val registrationToken: String = "",
    val resetToken: String = "",
    val resendAfter: Long = 0L,
    val session: Session? = null,
    val appConfig: ClientAppConfig? = null,
    val detectedNetworkConfig: ClientAppConfig? = null,
    val governorates: List<Governorate> = emptyList(),
    val districts: List<District> = emptyList(),
    val locationLoading: Boolean = false,
    val selectedGovernorateId: String = "",
    val selectedGovernorateName: String = "",
    val selectedDistrictId: String = "",
    val selectedDistrictName: String = "",
    val coverageAreas: List<String> = emptyList(),
    val profileFullName: String = "",
    val profileGovernorateName: String = "",
    val profileDistrictName: String = "",
    val networkGovernorateName: String = "",
    val networkDistrictName: String = "",
    val subscriptionNetworks: List<SubscriptionNetwork> = emptyList(),
    val subscriptionNetworkId: String = "",
    val subscriptionNetworkName: String = "",
    val subscriptionChallenge: SubscriptionChallenge? = null,
    val subscriptionResult: SubscriptionSignInResult? = null,
    val subscriptionRenewing: Boolean = false,
    val subscriptionPendingPackage: SubscriptionPackage? = null,
    val subscriptionRenewed: SubscriptionRenewalResult? = null,
    val routerStatus: RouterStatusResult? = null,
    val userManagerProfiles: List<String> = emptyList(),
    val networkAuthSystem: String = "",
    val networkBroadbandEnabled: Boolean = false,
    val profilesFromCache: Boolean = false,
    val profilesLoading: Boolean = false,
    val subscriptionLockouts: List<SubscriptionLockout> = emptyList(),
    val activityRows: List<ActivityRow> = emptyList(),
    val activityMinStatus: Int? = null,
    val activityRoute: String = "",
    val activityLoading: Boolean = false,
    val platformHealth: PlatformHealth? = null,
    val healthLoading: Boolean = false,
    val networkPresence: NetworkPresence = NetworkPresence.ONLINE,
    val androidWifiConnected: Boolean = false,
    val networkLicenseState: NetworkLicenseState = NetworkLicenseState.ACTIVE,
    val networkContextVersion: Long = 0L,
    val detectedHotspotUrl: String = "",
    val hotspotAlreadyAuthenticated: Boolean = false,
    val portalAddressFromFile: String = "",
    val pendingPortalHost: String = "",
    val hotspotPageError: String = "",
    val currentCard: HotspotCardSummary? = null,
    val currentCardLoading: Boolean = false,
    val cardHistory: List<NetworkCardHistory> = emptyList(),
    val cardHistoryLoading: Boolean = false,
    val removingCardId: String = "",
    val hasStoredSession: Boolean = false,
    val isNetworkOwnerSignup: Boolean = false,
    val pendingNetworkSlug: String = "",
    val pendingNetworkName: String = "",
    val pendingOwnerFullName: String = "",
    val pendingNetworkNameEn: String = "",
    val installingRouter: Boolean = false,
    val routerSetupSteps: List<RouterSetupStep> = emptyList(),
    val routerSetupDone: Boolean = false,
    val routerCount: Int = 1,
    val routerIndex: Int = 0,
    val awaitingMoreRouters: Boolean = false,
    val routerSetupFile: String = "",
    val routerSetupFileUrl: String = "",
    val ownerNetworkOptions: List<OwnerNetworkOption> = emptyList(),
    val pendingOwnerPhone: String = "",
    val pendingOwnerPassword: String = "",
    val adminDashboard: NetworkAdminDashboard? = null,
    val adminPackages: List<MarketplacePackage> = emptyList(),
    val adminPackagesLoading: Boolean = false,
    val inventory: InventoryReport? = null,
    val inventoryLoading: Boolean = false,
    val cardGeneration: CardGenerationState = CardGenerationState(),
    val cardUsageCards: List<CardUsageSummary> = emptyList(),
    val cardUsageLoading: Boolean = false,
    val cardUsageDetail: CardUsageDetail? = null,
    val cardUsageDetailLoading: Boolean = false,
    val cardUsageError: String = "",
    val topupReviewLoading: Boolean = false,
    val topupReviewRequests: List<AdminTopupRequest> = emptyList(),
    val topupReviewSelected: AdminTopupRequest? = null,
    val topupSuccess: TopupSuccessInfo? = null,
)
