/*
 * Holds everything the app's screens read as one immutable value: which AuthScreen is showing,
 * phone and OTP sign-in data, the session, location choices, platform-admin data, router setup
 * progress, card generation and usage, top-up review, wallet, marketplace, reseller POS, alerts,
 * feed and PPPoE linking. The type has no methods. Each area keeps its data next to its own
 * loading, busy and error fields. A state change builds a new instance instead of editing the old
 * one, so a screen always reads one consistent snapshot.
 */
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

import kotlin.Pair

/**
 * Every property has a default, so AuthUiState() is a full starting state: AuthScreen.Phone, no
 * session, empty lists, maps and strings, zero counters and nulls. A few defaults are not blank:
 * marketplaceQuantity is 1, operationsRange is Yesterday, operationsScope and feedFilter are All,
 * posContext is SelfService and operationsSalesTotal is "0". Changes go through copy(...), and any
 * field not named there keeps its old value. So a flag such as isLoading stays true until a later
 * copy sets it back. Fields such as networkStatusBusyId, removingCardId and homeAlertDeletingId
 * hold a single id, so each can mark only one item at a time.
 */
data class AuthUiState(
    val screen: AuthScreen = AuthScreen.Phone,
    val isPlatformAdmin: Boolean = false,
    val platform2fa: TwoFactorStatus? = null,
    val platform2faSetup: TwoFactorSetup? = null,
    val platform2faBusy: Boolean = false,
    val platform2faError: String = "",
    val platformTab: PlatformAdminTab? = null,
    val homeRefreshing: Boolean = false,
    val platformLoading: Boolean = false,
    val platformOverview: PlatformOverview? = null,
    val platformNetworks: List<PlatformNetwork> = emptyList(),
    // Network selected for deletion by the platform admin.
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
    val platformGovernorateId: String? = null,
    val platformGovernorateName: String? = null,
    val platformDistrictId: String? = null,
    val platformDistrictName: String? = null,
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
    val appConfig: ClientAppConfig = ClientAppConfig(),
    val detectedNetworkConfig: ClientAppConfig? = null,
    val governorates: List<Governorate> = emptyList(),
    val districts: List<District> = emptyList(),
    val locationLoading: Boolean = false,
    val selectedGovernorateId: String? = null,
    val selectedGovernorateName: String? = null,
    val selectedDistrictId: String? = null,
    val selectedDistrictName: String? = null,
    val coverageAreas: List<String> = emptyList(),
    val profileFullName: String = "",
    val profileGovernorateName: String = "",
    val profileDistrictName: String = "",
    val networkGovernorateName: String = "",
    val networkDistrictName: String = "",
    val subscriptionNetworks: List<SubscriptionNetwork> = emptyList(),
    val subscriptionNetworkId: String? = null,
    val subscriptionNetworkName: String? = null,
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
    val networkPresence: NetworkPresence? = null,
    val androidWifiConnected: Boolean = false,
    val networkLicenseState: NetworkLicenseState? = null,
    val networkContextVersion: Long = 0L,
    val detectedHotspotUrl: String? = null,
    val hotspotAlreadyAuthenticated: Boolean = false,
    val portalAddressFromFile: String? = null,
    val pendingPortalHost: String? = null,
    val hotspotPageError: String = "",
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
    val installingRouter: Boolean = false,
    val routerSetupSteps: List<RouterSetupStep> = emptyList(),
    val routerSetupDone: Boolean = false,
    val routerCount: Int = 0,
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
    // Hotspot card generation
    val cardGeneration: CardGenerationState = CardGenerationState(),
    val cardUsageCards: List<CardUsageSummary> = emptyList(),
    val cardUsageLoading: Boolean = false,
    // Detail view state for a tapped card.
    val cardUsageDetail: CardUsageDetail? = null,
    val cardUsageDetailLoading: Boolean = false,
    val cardUsageError: String = "",
    // Top-up requests awaiting review (admin dashboard)
    val topupReviewLoading: Boolean = false,
    val topupReviewRequests: List<AdminTopupRequest> = emptyList(),
    val topupReviewSelected: AdminTopupRequest? = null,
    val topupSuccess: TopupSuccessInfo? = null,
    val topupReviewActing: Boolean = false,
    val topupReviewError: String = "",
    val depositMethods: List<PaymentMethod> = emptyList(),
    val depositMethodsLoading: Boolean = false,
    val depositMethodSaving: Boolean = false,
    val methodLogos: Map<String, Bitmap?> = emptyMap(),
    val splashStatus: String? = null,        // Optional message on the splash screen.
    val showAlreadyLinkedCard: Boolean = false,
    val pendingAutofillCommit: Boolean = false,
    val pendingVaultSave: VaultSave? = null,
    val importTargetPackage: MarketplacePackage? = null,
    val importParsedCards: List<Pair<String, String?>> = emptyList(),
    val importParsedCount: Int? = null,
    val importPickError: String = "",
    val alertPreferences: AlertPreferences? = null,
    val notifications: List<NotificationSummary> = emptyList(),
    val feed: List<FeedItem> = emptyList(),
    val feedUnread: Int = 0,
    val feedFilter: FeedFilter = FeedFilter.All,
    val operations: List<OperationSummary> = emptyList(),
    val operationsLoading: Boolean = false,
    val operationsRange: OperationsRange = OperationsRange.Yesterday,
    val operationsScope: OperationsScope = OperationsScope.All,
    val operationsSalesCount: Int = 0,
    val operationsSalesTotal: String = "0",
    val notificationsLoading: Boolean = false,
    val capturedHotspotUsername: String = "",
    val capturedHotspotPassword: String = "",
    val hotspotPageTitle: String = "",
    val hotspotPageUrl: String = "",
    val hotspotDetectedNetworkName: String = "",
    val hotspotDetectedIp: String = "",
    val showLinkPrompt: Boolean = false,
    val isAutoLinkingPackage: Boolean = false,
    val showPackageLinkedSuccess: Boolean = false,
    // "Card details" sheet toggled from the Home status card.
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
    // Reseller POS context and account used by POS screens.
    val posContext: PosContext = PosContext.SelfService,
    val posMe: ResellerMe? = null,
    val posDetail: ResellerAccountDetail? = null,
    val posAccountId: String? = null,
    val posLoading: Boolean = false,
    val posError: String = "",
    val marketplacePhone: String = "",
    val marketplaceOrder: MarketplaceOrder? = null,
    val marketplaceOrders: List<MarketplaceOrder> = emptyList(),
    val marketplaceSearch: String = "",
    val marketplaceFavoritesOnly: Boolean = false,
    val walletBalance: WalletSummary? = null,
    val topupGuide: TopupGuideInfo? = null,
    val walletTransactions: List<WalletTransaction> = emptyList(),
    val walletLoading: Boolean = false,
    val paymentMethods: List<PaymentMethod> = emptyList(),
    val paymentMethodsLoading: Boolean = false,
    val myTopupRequests: List<WalletTopupRequest> = emptyList(),
    val topupDepositorName: String = "",
    // Receipt shared in from another app.
    val sharedReceipt: SharedReceipt? = null,
    val receiptReading: Boolean = false,
    val receiptAutoFilled: List<String> = emptyList(),
    val sharedReceiptProblem: String = "",
    val walletTopupRequests: List<WalletTopupRequest> = emptyList(),
    val selectedPaymentMethod: PaymentMethod? = null,
    val topupAmount: String = "",
    val topupNote: String = "",
    val topupReceiptFileName: String = "",
    val topupSubmitting: Boolean = false,
    val pppoeAccounts: List<PppoeAccountSummary> = emptyList(),
    val successMessage: String = "",
    val alertCards: List<AlertCardView> = emptyList(),
    val alertCardsLoading: Boolean = false,
    val cardAlertEditor: CardAlertEditor? = null,
    val homeAlertPreferences: Map<String, AlertPreferences> = emptyMap(),
    val homeAlertDeletingId: String? = null,
    val pppoeUsername: String = "",
    val pppoePassword: String = "",
    val pppoeLinking: Boolean = false,
)
