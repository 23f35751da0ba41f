package com.velvinor.hotspot.ui

import android.graphics.Bitmap
import com.velvinor.hotspot.data.model.ActivityRow
import com.velvinor.hotspot.data.model.AdminTopupRequest
import com.velvinor.hotspot.data.model.AlertPreferences
import com.velvinor.hotspot.data.model.CardUsageDetail
import com.velvinor.hotspot.data.model.CardUsageSummary
import com.velvinor.hotspot.data.model.ClientAppConfig
import com.velvinor.hotspot.data.model.District
import com.velvinor.hotspot.data.model.FeedItem
import com.velvinor.hotspot.data.model.Governorate
import com.velvinor.hotspot.data.model.HotspotCardSummary
import com.velvinor.hotspot.data.model.InventoryReport
import com.velvinor.hotspot.data.model.MarketplaceNetwork
import com.velvinor.hotspot.data.model.MarketplaceOrder
import com.velvinor.hotspot.data.model.MarketplacePackage
import com.velvinor.hotspot.data.model.NetworkAdminDashboard
import com.velvinor.hotspot.data.model.NetworkAlertRule
import com.velvinor.hotspot.data.model.NetworkCardExport
import com.velvinor.hotspot.data.model.NetworkCardHistory
import com.velvinor.hotspot.data.model.NetworkDeletionPreview
import com.velvinor.hotspot.data.model.NotificationSummary
import com.velvinor.hotspot.data.model.OperationSummary
import com.velvinor.hotspot.data.model.OtpWhatsApp
import com.velvinor.hotspot.data.model.OwnerNetworkOption
import com.velvinor.hotspot.data.model.PaymentMethod
import com.velvinor.hotspot.data.model.PlatformHealth
import com.velvinor.hotspot.data.model.PlatformNetwork
import com.velvinor.hotspot.data.model.PlatformOrdersPage
import com.velvinor.hotspot.data.model.PlatformOverview
import com.velvinor.hotspot.data.model.PlatformTransaction
import com.velvinor.hotspot.data.model.PlatformUser
import com.velvinor.hotspot.data.model.PlatformUserDetailResult
import com.velvinor.hotspot.data.model.PlatformVoucher
import com.velvinor.hotspot.data.model.PppoeAccountSummary
import com.velvinor.hotspot.data.model.ResellerAccountDetail
import com.velvinor.hotspot.data.model.ResellerMe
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
import com.velvinor.hotspot.data.model.WalletSummary
import com.velvinor.hotspot.data.model.WalletTopupRequest
import com.velvinor.hotspot.data.model.WalletTransaction
import com.velvinor.hotspot.share.SharedReceipt
import com.velvinor.hotspot.ui.components.TopupGuideInfo
import com.velvinor.hotspot.ui.screens.owner.OwnerTab

/**
 * Immutable snapshot of the whole UI, so a change means building a new instance with the generated
 * copy(). Because it is a data class, equals() compares every property, and two states are equal
 * only if all of them match. The defaults describe a fresh start: the Splash screen, no session,
 * nothing loaded, and every busy or loading flag false. Absence is shown in two ways. Nullable
 * properties are null until their data arrives. Id, name and text properties use "" for "none
 * chosen", so code checking them must test for empty rather than null. A few defaults are not
 * empty: networkBroadbandEnabled starts true, routerIndex starts at 1 while routerCount starts at
 * 0, marketplaceQuantity starts at 1, and operationsSalesTotal is the string "0", not a number.
 * copy() is shallow, so the lists and maps carry over by reference to the new state unless they
 * are replaced.
 */
data class AuthUiState(
    val screen: AuthScreen = AuthScreen.Splash,
    val isPlatformAdmin: Boolean = false,
    val platform2fa: TwoFactorStatus = TwoFactorStatus(),
    val platform2faSetup: TwoFactorSetup? = null,
    val platform2faBusy: Boolean = false,
    val platform2faError: String? = null,
    val platformTab: PlatformAdminTab = PlatformAdminTab.Overview,
    val homeRefreshing: Boolean = false,
    val platformLoading: Boolean = false,
    val platformOverview: PlatformOverview? = null,
    val platformNetworks: List<PlatformNetwork> = emptyList(),
    val networkDeletionTarget: PlatformNetwork? = null,
    val networkStatusBusyId: String? = null,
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
    // Platform location form state.
    val platformGovernorateId: String = "",
    val platformGovernorateName: String = "",
    val platformDistrictId: String = "",
    val platformDistrictName: String = "",
    val isLoading: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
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
    val networkAuthSystem: String? = null,
    val networkBroadbandEnabled: Boolean = true,
    val profilesFromCache: Boolean = false,
    val profilesLoading: Boolean = false,
    val subscriptionLockouts: List<SubscriptionLockout> = emptyList(),
    val activityRows: List<ActivityRow> = emptyList(),
    // Status filter for the activity list.
    val activityMinStatus: Int? = null,
    val activityRoute: String? = null,
    val activityLoading: Boolean = false,
    val platformHealth: PlatformHealth? = null,
    val healthLoading: Boolean = false,
    val networkPresence: NetworkPresence = NetworkPresence.Unknown,
    val androidWifiConnected: Boolean = false,
    val networkLicenseState: NetworkLicenseState = NetworkLicenseState.Unknown,
    val networkContextVersion: Long = 0L,
    val detectedHotspotUrl: String? = null,
    val hotspotAlreadyAuthenticated: Boolean = false,
    val portalAddressFromFile: String? = null,
    val pendingPortalHost: String? = null,
    val hotspotPageError: String? = null,
    val currentCard: HotspotCardSummary? = null,
    val currentCardLoading: Boolean = false,
    val cardHistory: List<NetworkCardHistory> = emptyList(),
    val cardHistoryLoading: Boolean = false,
    val removingCardId: String? = null,
    val hasStoredSession: Boolean = false,
    val isNetworkOwnerSignup: Boolean = false,
    val pendingNetworkSlug: String = "",
    val pendingNetworkName: String = "",
    val pendingOwnerFullName: String = "",
    val pendingNetworkNameEn: String = "",
    // Router setup wizard.
    val installingRouter: Boolean = false,
    val routerSetupSteps: List<RouterSetupStep> = emptyList(),
    val routerSetupDone: Boolean = false,
    val routerCount: Int = 0,
    val routerIndex: Int = 1,
    val awaitingMoreRouters: Boolean = false,
    val routerSetupFile: String? = null,
    val routerSetupFileUrl: String = "",
    val ownerNetworkOptions: List<OwnerNetworkOption> = emptyList(),
    // Phone/password of a just-registered network owner.
    val pendingOwnerPhone: String? = null,
    val pendingOwnerPassword: String? = null,
    val adminDashboard: NetworkAdminDashboard? = null,
    val adminPackages: List<MarketplacePackage> = emptyList(),
    val adminPackagesLoading: Boolean = false,
    val inventory: InventoryReport? = null,
    val inventoryLoading: Boolean = false,
    val cardGeneration: CardGenerationState? = null,
    val cardUsageCards: List<CardUsageSummary> = emptyList(),
    val cardUsageLoading: Boolean = false,
    val cardUsageDetail: CardUsageDetail? = null,
    val cardUsageDetailLoading: Boolean = false,
    val cardUsageError: String = "",
    val topupReviewLoading: Boolean = false,
    val topupReviewRequests: List<AdminTopupRequest> = emptyList(),
    val topupReviewSelected: AdminTopupRequest? = null,
    val topupSuccess: TopupSuccessInfo? = null,
    val topupReviewActing: Boolean = false,
    val topupReviewError: String? = null,
    val depositMethods: List<PaymentMethod> = emptyList(),
    val depositMethodsLoading: Boolean = false,
    val depositMethodSaving: Boolean = false,
    // Payment-method logo bitmaps.
    val methodLogos: Map<String, Bitmap> = emptyMap(),
    val splashStatus: String = "",
    val showAlreadyLinkedCard: Boolean = false,
    val pendingAutofillCommit: Boolean = false,
    val pendingVaultSave: VaultSave? = null,
    val importTargetPackage: MarketplacePackage? = null,
    val importParsedCards: List<Pair<String, String?>> = emptyList(),
    val importParsedCount: Int? = null,
    val importPickError: String? = null,
    val alertPreferences: AlertPreferences? = null,
    val notifications: List<NotificationSummary> = emptyList(),
    val feed: List<FeedItem> = emptyList(),
    val feedUnread: Int = 0,
    val feedFilter: FeedFilter = FeedFilter.All,
    val operations: List<OperationSummary> = emptyList(),
    val operationsLoading: Boolean = false,
    val operationsRange: OperationsRange = OperationsRange.Week,
    val operationsScope: OperationsScope = OperationsScope.Mine,
    val operationsSalesCount: Int = 0,
    val operationsSalesTotal: String = "0",
    val notificationsLoading: Boolean = false,
    val capturedHotspotUsername: String? = null,
    val capturedHotspotPassword: String? = null,
    val hotspotPageTitle: String? = null,
    val hotspotPageUrl: String? = null,
    val hotspotDetectedNetworkName: String? = null,
    val hotspotDetectedIp: String? = null,
    val showLinkPrompt: Boolean = false,
    val isAutoLinkingPackage: Boolean = false,
    val showPackageLinkedSuccess: Boolean = false,
    val showCardDetails: Boolean = false,
    val cardDetailsRefreshing: Boolean = false,
    val marketplaceStage: MarketplaceStage = MarketplaceStage.Networks,
    val marketplaceNetworks: List<MarketplaceNetwork> = emptyList(),
    val marketplaceHasMore: Boolean = false,
    val subscriptionAlertPrompt: Boolean = false,
    val marketplacePackages: List<MarketplacePackage> = emptyList(),
    val selectedMarketplaceNetwork: MarketplaceNetwork? = null,
    val selectedMarketplacePackage: MarketplacePackage? = null,
    val marketplaceQuantity: Int = 1,
    val posContext: PosContext? = null,
    val posMe: ResellerMe? = null,
    val posDetail: ResellerAccountDetail? = null,
    val posAccountId: String = "",
    val posLoading: Boolean = false,
    val posError: String? = null,
    val marketplacePhone: String = "",
    val marketplaceOrder: MarketplaceOrder? = null,
    val marketplaceOrders: List<MarketplaceOrder> = emptyList(),
    // Marketplace search text and favorites filter.
    val marketplaceSearch: String = "",
    val marketplaceFavoritesOnly: Boolean = false,
    // Wallet / balance.
    val walletBalance: WalletSummary = WalletSummary(),
    val topupGuide: TopupGuideInfo? = null,
    val walletTransactions: List<WalletTransaction> = emptyList(),
    val walletLoading: Boolean = false,
    val paymentMethods: List<PaymentMethod> = emptyList(),
    val paymentMethodsLoading: Boolean = false,
    val myTopupRequests: List<WalletTopupRequest> = emptyList(),
    // Depositor name for a top-up.
    val topupDepositorName: String = "",
    val sharedReceipt: SharedReceipt? = null,
    // True while the shared receipt is being read.
    val receiptReading: Boolean = false,
    // Names of the form fields filled from the receipt.
    val receiptAutoFilled: List<String> = emptyList(),
    val sharedReceiptProblem: String? = null,
    val walletTopupRequests: List<WalletTopupRequest> = emptyList(),
    val selectedPaymentMethod: PaymentMethod? = null,
    val topupAmount: String = "",
    val topupNote: String = "",
    val topupReceiptFileName: String? = null,
    val topupSubmitting: Boolean = false,
    val pppoeAccounts: List<PppoeAccountSummary> = emptyList(),
    val successMessage: String? = null,
    // Per-card auto-alert mappings.
    val alertCards: List<AlertCardView> = emptyList(),
    val alertCardsLoading: Boolean = false,
    val cardAlertEditor: CardAlertEditor? = null,
    // Alert preferences per network for the Home-screen rules.
    val homeAlertPreferences: Map<String, AlertPreferences> = emptyMap(),
    val homeAlertDeletingId: String? = null,
    val pppoeUsername: String = "",
    val pppoePassword: String = "",
    val pppoeLinking: Boolean = false,
    // Network-owner trial signup, between the OTP and the trial network's creation.
    val otpDeliveryTarget: OtpWhatsApp? = null,
    val resendAfterSeconds: Long = 0L,
    val pendingTrialRegistration: Boolean = false,
    val pendingTrialPortalHost: String = "",
    val pendingTrialNetworkSlug: String = "",
    val pendingTrialNetworkName: String = "",
    val pendingTrialNetworkNameEn: String = "",
    val pendingTrialOwnerFullName: String = "",
    val infoMessage: String? = null,
    val platformError: String? = null,
    // Start: the server couldn't be reached (from AuthUiStateGenericNames.kt).
    val clientOffline: Boolean = false,
    // Customer: each network's alert rules (notification settings).
    val networkAlertRules: List<NetworkAlertRule> = emptyList(),
    // Network owner onboarding: the router's hotspot as the linking found it.
    val detectedPortal: String = "",

    // Owner console: the console's open tab.
    val ownerTab: OwnerTab = OwnerTab.Home,
)
