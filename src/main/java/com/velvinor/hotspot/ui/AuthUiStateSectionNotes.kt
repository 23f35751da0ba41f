/*
 * Holds, in one immutable value, everything the app's sign-in, account and admin screens show: the
 * current screen, phone and verification steps, detected hotspot and network context, the
 * platform-admin console, the network owner dashboard, the marketplace, wallet and top-up flows,
 * reseller POS data and notifications. Every property is a val with a default, so the state only
 * changes by building a new instance, typically with the generated copy(), which keeps every field
 * that is not named. Related values are stored as separate fields, such as an id beside its
 * display name or a loading flag beside the list it fills. Nothing in the class keeps them
 * consistent, so whoever updates the state has to change them together.
 */
package com.velvinor.hotspot.ui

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
import com.velvinor.hotspot.ui.components.TopupGuideInfo

/**
 * AuthUiState() with no arguments is the starting state: the SPLASH screen and HOME admin tab,
 * empty lists and maps, null for every selection or fetched result, false for every loading, busy
 * and prompt flag, a quantity of 1, zero counters and the ALL, TODAY, NETWORK, ACTIVE and Idle
 * enum defaults. A nullable field uses null to mean "absent," which differs from an empty or zero
 * value. For example, importParsedCount = null means no import has been parsed yet, while 0 means
 * a parse found no cards. Generated equals compares every property, and lists and maps are
 * compared element by element.
 */
data class AuthUiState(
    val screen: AuthScreen = AuthScreen.SPLASH,
    // Platform-admin console
    val isPlatformAdmin: Boolean = false,
    val platform2fa: TwoFactorStatus? = null,
    val platform2faSetup: TwoFactorSetup? = null,
    val platform2faBusy: Boolean = false,
    val platform2faError: String? = null,
    val platformTab: PlatformAdminTab = PlatformAdminTab.HOME,
    val homeRefreshing: Boolean = false,
    val platformLoading: Boolean = false,
    val platformOverview: PlatformOverview? = null,
    val platformNetworks: List<PlatformNetwork> = emptyList(),
    // Per-network admin actions: status change and deletion with card export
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
    // Drill-down selections: governorate → district
    val platformGovernorateId: String? = null,
    val platformGovernorateName: String? = null,
    val platformDistrictId: String? = null,
    val platformDistrictName: String? = null,
    val isLoading: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    val phone: String = "",
    val verificationId: String? = null,
    val otpWhatsApp: OtpWhatsApp? = null,
    val registrationToken: String? = null,
    val resetToken: String? = null,
    val resendAfter: Long = 0L,
    val session: Session? = null,
    val appConfig: ClientAppConfig? = null,
    val detectedNetworkConfig: ClientAppConfig? = null,
    val governorates: List<Governorate> = emptyList(),
    val districts: List<District> = emptyList(),
    val locationLoading: Boolean = false,
    val selectedGovernorateId: String? = null,
    val selectedGovernorateName: String? = null,
    val selectedDistrictId: String? = null,
    val selectedDistrictName: String? = null,
    val coverageAreas: List<String> = emptyList(),
    val profileFullName: String? = null,
    val profileGovernorateName: String? = null,
    val profileDistrictName: String? = null,
    val networkGovernorateName: String? = null,
    val networkDistrictName: String? = null,
    // Manual network sign-in fallback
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
    val networkAuthSystem: String = AuthSystem.VOUCHER,
    val networkBroadbandEnabled: Boolean = false,
    val profilesFromCache: Boolean = false,
    val profilesLoading: Boolean = false,
    val subscriptionLockouts: List<SubscriptionLockout> = emptyList(),
    val activityRows: List<ActivityRow> = emptyList(),
    val activityMinStatus: Int? = null,
    val activityRoute: String = ActivityRoute.WHOLE,
    val activityLoading: Boolean = false,
    val platformHealth: PlatformHealth? = null,
    val healthLoading: Boolean = false,
    val networkPresence: NetworkPresence = NetworkPresence.Idle,
    val androidWifiConnected: Boolean = false,
    val networkLicenseState: NetworkLicenseState = NetworkLicenseState.ACTIVE,
    val networkContextVersion: Long = 0L,
    val detectedHotspotUrl: String? = null,
    val hotspotAlreadyAuthenticated: Boolean = false,
    val portalAddressFromFile: String? = null,
    val pendingPortalHost: String = "",
    val hotspotPageError: String? = null,
    val currentCard: HotspotCardSummary? = null,
    val currentCardLoading: Boolean = false,
    val cardHistory: List<NetworkCardHistory> = emptyList(),
    val cardHistoryLoading: Boolean = false,
    val removingCardId: String? = null,
    val hasStoredSession: Boolean = false,
    val isNetworkOwnerSignup: Boolean = false,
    val pendingNetworkSlug: String? = null,
    val pendingNetworkName: String = "",
    val pendingOwnerFullName: String = "",
    val pendingNetworkNameEn: String = "",
    val installingRouter: Boolean = false,
    val routerSetupSteps: List<RouterSetupStep> = emptyList(),
    val routerSetupDone: Boolean = false,
    val routerCount: Int = 0,
    val routerIndex: Int = 0,
    val awaitingMoreRouters: Boolean = false,
    val routerSetupFile: String? = null,
    val routerSetupFileUrl: String? = null,
    val ownerNetworkOptions: List<OwnerNetworkOption> = emptyList(),
    val pendingOwnerPhone: String = "",
    val pendingOwnerPassword: String = "",
    // Network owner dashboard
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
    val cardUsageError: String? = null,
    val topupReviewLoading: Boolean = false,
    val topupReviewRequests: List<AdminTopupRequest> = emptyList(),
    val topupReviewSelected: AdminTopupRequest? = null,
    // When set, the manual collector/owner top-up sheet shows this result summary in place of the form.
    val topupSuccess: TopupSuccessInfo? = null,
    val topupReviewActing: Boolean = false,
    val topupReviewError: String? = null,
    // Wallet top-up payment methods and their logos.
    val depositMethods: List<PaymentMethod> = emptyList(),
    val depositMethodsLoading: Boolean = false,
    val depositMethodSaving: Boolean = false,
    val methodLogos: Map<String, android.graphics.Bitmap> = emptyMap(),
    val splashStatus: String = "جاري التحميل",
    // System-wide autofill: shown when the inspected marketplace card is already linked to an account.
    val showAlreadyLinkedCard: Boolean = false,
    // System-wide autofill: request a commit of the vault save prompt on the next Home composition.
    val pendingAutofillCommit: Boolean = false,
    val pendingVaultSave: VaultSave? = null,
    // Package card-scan / file-import target and its parse result.
    val importTargetPackage: MarketplacePackage? = null,
    val importParsedCards: List<Pair<String, String>> = emptyList(),
    val importParsedCount: Int? = null,
    val importPickError: String? = null,
    // Notification center: alert preferences, inbox and feed.
    val alertPreferences: AlertPreferences? = null,
    val notifications: List<NotificationSummary> = emptyList(),
    val feed: List<FeedItem> = emptyList(),
    val feedUnread: Int = 0,
    val feedFilter: FeedFilter = FeedFilter.ALL,
    // متابعة العمليات: filterable network operations + sales summary per account.
    val operations: List<OperationSummary> = emptyList(),
    val operationsLoading: Boolean = false,
    val operationsRange: OperationsRange = OperationsRange.TODAY,
    val operationsScope: OperationsScope = OperationsScope.NETWORK,
    val operationsSalesCount: Int = 0,
    val operationsSalesTotal: String = "",
    val notificationsLoading: Boolean = false,
    // Auto-link card to account (Android Autofill)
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
    // True while the card-details sheet is reloading after a delete/archive, so it refreshes instead of closing.
    val cardDetailsRefreshing: Boolean = false,
    val marketplaceStage: MarketplaceStage = MarketplaceStage.NETWORKS,
    val marketplaceNetworks: List<MarketplaceNetwork> = emptyList(),
    // True when more networks exist (home shows a limited preview; the marketplace tab shows the full list).
    val marketplaceHasMore: Boolean = false,
    val subscriptionAlertPrompt: Boolean = false,
    val marketplacePackages: List<MarketplacePackage> = emptyList(),
    val selectedMarketplaceNetwork: MarketplaceNetwork? = null,
    val selectedMarketplacePackage: MarketplacePackage? = null,
    val marketplaceQuantity: Int = 1,
    // Active reseller-POS context + the fetched account + detail data.
    val posContext: PosContext? = null,
    val posMe: ResellerMe? = null,
    val posDetail: ResellerAccountDetail? = null,
    // Selected reseller account id.
    val posAccountId: String? = null,
    val posLoading: Boolean = false,
    val posError: String? = null,
    val marketplacePhone: String = "",
    val marketplaceOrder: MarketplaceOrder? = null,
    val marketplaceOrders: List<MarketplaceOrder> = emptyList(),
    // Purchases search and favorites filter.
    val marketplaceSearch: String = "",
    val marketplaceFavoritesOnly: Boolean = false,
    val walletBalance: WalletSummary? = null,
    // Where-to-buy top-up guide.
    val topupGuide: TopupGuideInfo? = null,
    val walletTransactions: List<WalletTransaction> = emptyList(),
    val walletLoading: Boolean = false,
    val paymentMethods: List<PaymentMethod> = emptyList(),
    val paymentMethodsLoading: Boolean = false,
    val myTopupRequests: List<WalletTopupRequest> = emptyList(),
    val topupDepositorName: String = "",
    // Top-up from a shared receipt.
    val sharedReceipt: com.velvinor.hotspot.share.SharedReceipt? = null,
    val receiptReading: Boolean = false,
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
    // Card and refund alerts.
    val alertCards: List<AlertCardView> = emptyList(),
    val alertCardsLoading: Boolean = false,
    val cardAlertEditor: CardAlertEditor? = null,
    // Per-card alert preferences on the All Cards home card.
    val homeAlertPreferences: Map<String, AlertPreferences> = emptyMap(),
    val homeAlertDeletingId: String? = null,
    val pppoeUsername: String = "",
    val pppoePassword: String = "",
    val pppoeLinking: Boolean = false
)
