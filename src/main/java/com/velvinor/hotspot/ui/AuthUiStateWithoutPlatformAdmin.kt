/*
 * Holds the state of the sign-in, hotspot, network-admin, marketplace, reseller, wallet and PPPoE
 * screens as one immutable value. AuthUiState gives every property a default, so AuthUiState()
 * with no arguments is a complete starting state, and each change is made as a new value through
 * the data-class copy. The defaults follow a few conventions: text fields start as "" for nothing
 * set, optional objects start as null, collections start empty, and the loading, submitting and
 * prompt flags start false. Because this is a data class, equals and hashCode compare every
 * property, so two states are equal only when all of their fields match.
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
import com.velvinor.hotspot.data.model.NetworkCardHistory
import com.velvinor.hotspot.data.model.NotificationSummary
import com.velvinor.hotspot.data.model.OperationSummary
import com.velvinor.hotspot.data.model.OtpWhatsApp
import com.velvinor.hotspot.data.model.OwnerNetworkOption
import com.velvinor.hotspot.data.model.PaymentMethod
import com.velvinor.hotspot.data.model.PlatformHealth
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
import com.velvinor.hotspot.data.model.WalletSummary
import com.velvinor.hotspot.data.model.WalletTopupRequest
import com.velvinor.hotspot.data.model.WalletTransaction
import com.velvinor.hotspot.share.SharedReceipt
import com.velvinor.hotspot.ui.components.TopupGuideInfo

import kotlin.Pair

/**
 * A few defaults differ from the empty-or-false pattern, and a fresh state starts from them.
 * androidWifiConnected starts true, networkAuthSystem starts as "none", and marketplaceQuantity
 * starts at 1. networkLicenseState starts as UNKNOWN, operationsRange as MONTH, operationsScope as
 * ALL and feedFilter as All. routerStatus, networkPresence, cardGeneration and alertPreferences
 * start as default-constructed objects, not null. importParsedCount is nullable, so its null
 * default is distinct from a parsed count of zero. Many lists come with a matching loading flag,
 * such as cardHistory with cardHistoryLoading or inventory with inventoryLoading, and these are
 * separate properties that are set on their own.
 */
data class AuthUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    val phone: String = "",
    val verificationId: String = "",
    /** WhatsApp delivery details of the OTP, when it was sent that way. */
    val otpWhatsApp: OtpWhatsApp? = null,
    val registrationToken: String = "",
    val resetToken: String = "",
    val resendAfter: Long = 0L,
    val session: Session? = null,
    val appConfig: ClientAppConfig? = null,
    /** Configuration of the network detected from the hotspot portal. */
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
    val routerStatus: RouterStatusResult = RouterStatusResult(),
    /** Profile names that exist in the router's user manager. */
    val userManagerProfiles: List<String> = emptyList(),
    /** The network's hotspot auth system; "none" when unset. */
    val networkAuthSystem: String = "none",
    val networkBroadbandEnabled: Boolean = false,
    /** Whether the profiles shown were loaded from the cache. */
    val profilesFromCache: Boolean = false,
    val profilesLoading: Boolean = false,
    val subscriptionLockouts: List<SubscriptionLockout> = emptyList(),
    /** Loaded rows of the activity table at [activityRoute]. */
    val activityRows: List<ActivityRow> = emptyList(),
    /** Status filter of the activity table. */
    val activityMinStatus: Int? = null,
    val activityRoute: String = "",
    val activityLoading: Boolean = false,
    val platformHealth: PlatformHealth? = null,
    val healthLoading: Boolean = false,
    val networkPresence: NetworkPresence = NetworkPresence(),
    val androidWifiConnected: Boolean = true,
    val networkLicenseState: NetworkLicenseState = NetworkLicenseState.UNKNOWN,
    /** Changes whenever the detected network context changes. */
    val networkContextVersion: Long = 0,
    val detectedHotspotUrl: String = "",
    val hotspotAlreadyAuthenticated: Boolean = false,
    /** Portal address read from a file. */
    val portalAddressFromFile: String = "",
    /** Host of the network's portal. */
    val pendingPortalHost: String = "",
    /** Text shown when the network's hotspot page is unusable. */
    val hotspotPageError: String = "",
    val currentCard: HotspotCardSummary? = null,
    /** True while the current card is being loaded. */
    val currentCardLoading: Boolean = false,
    val cardHistory: List<NetworkCardHistory> = emptyList(),
    val cardHistoryLoading: Boolean = false,
    val removingCardId: String? = null,
    val hasStoredSession: Boolean = false,
    val isNetworkOwnerSignup: Boolean = false,

    val pendingNetworkSlug: String = "",

    /** Display name of the network being registered. */
    val pendingNetworkName: String = "",
    val pendingOwnerFullName: String = "",

    /** English name of the network being registered. */
    val pendingNetworkNameEn: String = "",

    /** True while a router is being installed. */
    val installingRouter: Boolean = false,

    val routerSetupSteps: List<RouterSetupStep> = emptyList(),
    val routerSetupDone: Boolean = false,
    val routerCount: Int = 0,
    val routerIndex: Int = 0,
    val awaitingMoreRouters: Boolean = false,

    /** Path of the generated router setup file. */
    val routerSetupFile: String = "",
    val routerSetupFileUrl: String = "",

    /** The networks this operator owns, offered for picking. */
    val ownerNetworkOptions: List<OwnerNetworkOption> = emptyList(),

    /** Owner credentials held while a network is picked from [ownerNetworkOptions]. */
    val pendingOwnerPhone: String = "",
    val pendingOwnerPassword: String = "",

    // --- Network-admin workflow ---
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
    val topupReviewActing: Boolean = false,
    val topupReviewError: String = "",
    val depositMethods: List<PaymentMethod> = emptyList(),
    val depositMethodsLoading: Boolean = false,
    val depositMethodSaving: Boolean = false,
    /** Payment-method logo bitmaps, keyed by method. */
    val methodLogos: Map<String, Bitmap> = emptyMap(),

    /** Status shown on the splash screen; "" when none. */
    val splashStatus: String = "",

    /** Whether the already-linked card is shown. */
    val showAlreadyLinkedCard: Boolean = false,
    /** Set when sign-in credentials are waiting to be committed for autofill. */
    val pendingAutofillCommit: Boolean = false,
    /** A card staged to be saved to the vault. */
    val pendingVaultSave: VaultSave? = null,
    val importTargetPackage: MarketplacePackage? = null,
    val importParsedCards: List<Pair<String, String>> = emptyList(),
    val importParsedCount: Int? = null,
    val importPickError: String = "",
    val alertPreferences: AlertPreferences = AlertPreferences(),
    /** The signed-in user's notifications. */
    val notifications: List<NotificationSummary> = emptyList(),
    val feed: List<FeedItem> = emptyList(),
    val feedUnread: Int = 0,
    val feedFilter: FeedFilter = FeedFilter.All,
    val operations: List<OperationSummary> = emptyList(),
    val operationsLoading: Boolean = false,
    val operationsRange: OperationsRange = OperationsRange.MONTH,
    val operationsScope: OperationsScope = OperationsScope.ALL,
    val operationsSalesCount: Int = 0,
    val operationsSalesTotal: String = "",
    val notificationsLoading: Boolean = false,

    /** Login credentials captured from the network's hotspot page; "" when none. */
    val capturedHotspotUsername: String = "",
    val capturedHotspotPassword: String = "",
    val hotspotPageTitle: String = "",
    val hotspotPageUrl: String = "",
    val hotspotDetectedNetworkName: String = "",
    val hotspotDetectedIp: String = "",
    val showLinkPrompt: Boolean = false,
    val isAutoLinkingPackage: Boolean = false,
    val showPackageLinkedSuccess: Boolean = false,
    val showCardDetails: Boolean = false,
    val cardDetailsRefreshing: Boolean = false,
    val marketplaceStage: MarketplaceStage? = null,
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
    val successMessage: String? = null,
    val alertCards: List<AlertCardView> = emptyList(),
    val alertCardsLoading: Boolean = false,
    val cardAlertEditor: CardAlertEditor? = null,
    val homeAlertPreferences: Map<String, AlertPreferences> = emptyMap(),
    val homeAlertDeletingId: String? = null,
    val pppoeUsername: String = "",
    val pppoePassword: String = "",
    val pppoeLinking: Boolean = false,
)
