/*
 * Holds, in one immutable value, the state that the app's UI works from across its flows: phone
 * sign-in and one-time codes, the stored session, platform administration with two-factor setup,
 * network ownership and router installation, hotspot page capture, the card marketplace and
 * reseller point of sale, wallet top-ups with shared receipts, card usage, alerts, feed and
 * operations. Nullable fields stand for a result that is not loaded or not chosen, and Boolean
 * flags such as loading, busy or submitting track work in progress next to the data it fills.
 * Because no property has a default, code that builds a fresh state must give every field a value.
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

/**
 * As a data class, it gets equals, hashCode, toString, copy and componentN generated over all the
 * constructor properties below. A change is made with copy, naming only the fields that change:
 * for example, copy(isLoading = true, error = null) keeps the other properties as they were. Two
 * states compare equal only when every property is equal, and standard lists and maps compare by
 * their contents. Adding, removing or reordering a property changes the constructor and copy.
 * Every direct construction must then be updated, and calls that pass arguments by position must
 * also match the new order.
 */
data class AuthUiState(
    val screen: AuthScreen,
    val isPlatformAdmin: Boolean,
    val platform2fa: TwoFactorStatus?,
    val platform2faSetup: TwoFactorSetup?,
    val platform2faBusy: Boolean,
    val platform2faError: String?,
    val platformTab: PlatformAdminTab,
    val homeRefreshing: Boolean,
    val platformLoading: Boolean,
    val platformOverview: PlatformOverview?,
    val platformNetworks: List<PlatformNetwork>,
    val networkDeletionTarget: PlatformNetwork?,
    val networkStatusBusyId: String?,
    val networkDeletionPreview: NetworkDeletionPreview?,
    val networkDeletionLoading: Boolean,
    val networkDeletionBusy: Boolean,
    val networkCardExport: NetworkCardExport?,
    val networkDeletionIntegrationFailed: Boolean,
    val platformUsers: List<PlatformUser>,
    val platformUserQuery: String,
    val platformSelectedUser: PlatformUserDetailResult?,
    val platformOrders: PlatformOrdersPage?,
    val platformLedger: List<PlatformTransaction>,
    val platformVoucher: PlatformVoucher?,
    val platformGovernorateId: String?,
    val platformGovernorateName: String?,
    val platformDistrictId: String?,
    val platformDistrictName: String?,
    val isLoading: Boolean,
    val error: String?,
    val notice: String?,
    val phone: String,
    val verificationId: String?,
    val otpWhatsApp: OtpWhatsApp?,
    val registrationToken: String?,
    val resetToken: String?,
    val resendAfter: Long,
    val session: Session?,
    val appConfig: ClientAppConfig?,
    val detectedNetworkConfig: ClientAppConfig?,
    val governorates: List<Governorate>,
    val districts: List<District>,
    val locationLoading: Boolean,
    val selectedGovernorateId: String?,
    val selectedGovernorateName: String?,
    val selectedDistrictId: String?,
    val selectedDistrictName: String?,
    val coverageAreas: List<String>,
    val profileFullName: String?,
    val profileGovernorateName: String?,
    val profileDistrictName: String?,
    val networkGovernorateName: String?,
    val networkDistrictName: String?,
    val subscriptionNetworks: List<SubscriptionNetwork>,
    val subscriptionNetworkId: String?,
    val subscriptionNetworkName: String?,
    val subscriptionChallenge: SubscriptionChallenge?,
    val subscriptionResult: SubscriptionSignInResult?,
    val subscriptionRenewing: Boolean,
    val subscriptionPendingPackage: SubscriptionPackage?,
    val subscriptionRenewed: SubscriptionRenewalResult?,
    val routerStatus: RouterStatusResult?,
    val userManagerProfiles: List<String>,
    val networkAuthSystem: String,
    val networkBroadbandEnabled: Boolean,
    val profilesFromCache: Boolean,
    val profilesLoading: Boolean,
    val subscriptionLockouts: List<SubscriptionLockout>,
    val activityRows: List<ActivityRow>,
    val activityMinStatus: Int?,
    val activityRoute: String,
    val activityLoading: Boolean,
    val platformHealth: PlatformHealth?,
    val healthLoading: Boolean,
    val networkPresence: NetworkPresence,
    val androidWifiConnected: Boolean,
    val networkLicenseState: NetworkLicenseState,
    val networkContextVersion: Long,
    val detectedHotspotUrl: String?,
    val hotspotAlreadyAuthenticated: Boolean,
    val portalAddressFromFile: String?,
    val pendingPortalHost: String,
    val hotspotPageError: String?,
    val currentCard: HotspotCardSummary?,
    val currentCardLoading: Boolean,
    val cardHistory: List<NetworkCardHistory>,
    val cardHistoryLoading: Boolean,
    val removingCardId: String?,
    val hasStoredSession: Boolean,
    val isNetworkOwnerSignup: Boolean,
    val pendingNetworkSlug: String?,
    val pendingNetworkName: String,
    val pendingOwnerFullName: String,
    val pendingNetworkNameEn: String,
    val installingRouter: Boolean,
    val routerSetupSteps: List<RouterSetupStep>,
    val routerSetupDone: Boolean,
    val routerCount: Int,
    val routerIndex: Int,
    val awaitingMoreRouters: Boolean,
    val routerSetupFile: String?,
    val routerSetupFileUrl: String?,
    val ownerNetworkOptions: List<OwnerNetworkOption>,
    val pendingOwnerPhone: String,
    val pendingOwnerPassword: String,
    val adminDashboard: NetworkAdminDashboard?,
    val adminPackages: List<MarketplacePackage>,
    val adminPackagesLoading: Boolean,
    val inventory: InventoryReport?,
    val inventoryLoading: Boolean,
    val cardGeneration: CardGenerationState?,
    val cardUsageCards: List<CardUsageSummary>,
    val cardUsageLoading: Boolean,
    val cardUsageDetail: CardUsageDetail?,
    val cardUsageDetailLoading: Boolean,
    val cardUsageError: String?,
    val topupReviewLoading: Boolean,
    val topupReviewRequests: List<AdminTopupRequest>,
    val topupReviewSelected: AdminTopupRequest?,
    val topupSuccess: TopupSuccessInfo?,
    val topupReviewActing: Boolean,
    val topupReviewError: String?,
    val depositMethods: List<PaymentMethod>,
    val depositMethodsLoading: Boolean,
    val depositMethodSaving: Boolean,
    val methodLogos: Map<String, Bitmap>,
    val splashStatus: String,
    val showAlreadyLinkedCard: Boolean,
    val pendingAutofillCommit: Boolean,
    val pendingVaultSave: VaultSave?,
    // Card-code import: the package the parsed batch is added to.
    val importTargetPackage: MarketplacePackage?,
    // Parsed card-code import pairs.
    val importParsedCards: List<Pair<String, String>>,
    val importParsedCount: Int?,
    val importPickError: String?,
    val alertPreferences: AlertPreferences?,
    val notifications: List<NotificationSummary>,
    val feed: List<FeedItem>,
    val feedUnread: Int,
    val feedFilter: FeedFilter,
    val operations: List<OperationSummary>,
    val operationsLoading: Boolean,
    val operationsRange: OperationsRange,
    val operationsScope: OperationsScope,
    val operationsSalesCount: Int,
    val operationsSalesTotal: String,
    val notificationsLoading: Boolean,
    val capturedHotspotUsername: String?,
    val capturedHotspotPassword: String?,
    val hotspotPageTitle: String?,
    val hotspotPageUrl: String?,
    // Wi-Fi network name detected when the hotspot page was captured.
    val hotspotDetectedNetworkName: String?,
    // Local IP detected when the hotspot page was captured.
    val hotspotDetectedIp: String?,
    val showLinkPrompt: Boolean,
    val isAutoLinkingPackage: Boolean,
    val showPackageLinkedSuccess: Boolean,
    val showCardDetails: Boolean,
    val cardDetailsRefreshing: Boolean,
    val marketplaceStage: MarketplaceStage,
    val marketplaceNetworks: List<MarketplaceNetwork>,
    val marketplaceHasMore: Boolean,
    /** True while the subscription-alert prompt is showing. */
    val subscriptionAlertPrompt: Boolean,
    val marketplacePackages: List<MarketplacePackage>,
    val selectedMarketplaceNetwork: MarketplaceNetwork?,
    val selectedMarketplacePackage: MarketplacePackage?,
    val marketplaceQuantity: Int,
    val posContext: PosContext?,
    val posMe: ResellerMe?,
    val posDetail: ResellerAccountDetail?,
    val posAccountId: String?,
    val posLoading: Boolean,
    val posError: String?,
    val marketplacePhone: String,
    val marketplaceOrder: MarketplaceOrder?,
    val marketplaceOrders: List<MarketplaceOrder>,
    val marketplaceSearch: String,
    val marketplaceFavoritesOnly: Boolean,
    val walletBalance: WalletSummary?,
    val topupGuide: TopupGuideInfo?,
    val walletTransactions: List<WalletTransaction>,
    val walletLoading: Boolean,
    val paymentMethods: List<PaymentMethod>,
    val paymentMethodsLoading: Boolean,
    // The user's own top-up requests.
    val myTopupRequests: List<WalletTopupRequest>,
    // Name of the person who made the deposit for a top-up.
    val topupDepositorName: String,
    val sharedReceipt: SharedReceipt?,
    val receiptReading: Boolean,
    // Receipt fields that were filled in automatically.
    val receiptAutoFilled: List<String>,
    // Problem reading a shared receipt, if any.
    val sharedReceiptProblem: String?,
    val walletTopupRequests: List<WalletTopupRequest>,
    val selectedPaymentMethod: PaymentMethod?,
    val topupAmount: String,
    val topupNote: String,
    val topupReceiptFileName: String?,
    val topupSubmitting: Boolean,
    val pppoeAccounts: List<PppoeAccountSummary>,
    val successMessage: String?,
    val alertCards: List<AlertCardView>,
    val alertCardsLoading: Boolean,
    val cardAlertEditor: CardAlertEditor?,
    val homeAlertPreferences: Map<String, AlertPreferences>,
    val homeAlertDeletingId: String?,
    val pppoeUsername: String,
    val pppoePassword: String,
    val pppoeLinking: Boolean
)
