package com.velvinor.hotspot.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velvinor.hotspot.admin.AdminTopupAlertService
import com.velvinor.hotspot.admin.TopupAlertSettings
import com.velvinor.hotspot.auth.AuthInputValidator
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.data.AuthRepository
import com.velvinor.hotspot.data.HotspotRepository
import com.velvinor.hotspot.data.LocationsRepository
import com.velvinor.hotspot.data.MarketplaceRepository
import com.velvinor.hotspot.data.PlatformAdminRepository
import com.velvinor.hotspot.data.PppoeRepository
import com.velvinor.hotspot.data.WalletRepository
import com.velvinor.hotspot.data.model.AdminTopupRequest
import com.velvinor.hotspot.data.network.ApiException
import com.velvinor.hotspot.share.SharedReceiptStore
import com.velvinor.hotspot.system.AndroidNetworkState
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A hotspot host, optionally behind an `http://` / `https://` scheme and with any path
 * dropped. Blank or oversized input is rejected; a dotted quad must have in-range octets.
 */
internal fun isValidPortalHost(value: String): Boolean {
    val host = value.trim().removePrefix("http://").removePrefix("https://")
        .trimEnd(*charArrayOf()).substringBefore('/')
    if (host.isBlank() || host.length > 253) return false
    if (Regex("").matches(host)) {
        return host.split(*charArrayOf()).all { octet ->
            val n = octet.toInt()
            n in 0..255
        }
    }
    return Regex("").matches(host)
}

/**
 * The list price less [marginPercent] percent, rounded to two decimals. The list price is
 * returned unchanged when it isn't a number or the margin is missing or not positive.
 */
internal fun shopSubscriptionPrice(listPrice: String, marginPercent: Double?): String {
    val list = listPrice.toBigDecimalOrNull() ?: return listPrice
    val margin = marginPercent?.takeIf { it > 0 } ?: return listPrice
    return list.subtract(
        list.multiply(BigDecimal.valueOf(margin)).divide(BigDecimal(100), 2, RoundingMode.HALF_UP)
    ).setScale(2, RoundingMode.HALF_UP).toPlainString()
}

private val CARD_NAME = Regex("")

private const val DEVICE_CARD_PREFIX = "device:"

private const val MAX_BACK_STACK = 12

// Minimum time the splash stays on screen, in milliseconds.
private const val SPLASH_MIN_MS = 2400L

/** The message a failure shows: the server's own words, else [fallback]. */
internal fun Throwable.toUserFacingError(fallback: String): String = when (this) {
    is ApiException -> message.ifBlank { fallback }
    is IOException -> "تعذر الاتصال بالخادم. تحقق من الإنترنت وحاول مرة أخرى."
    else -> fallback
}

/**
 * The state machine behind every screen: [state] is the whole UI, replaced by copies; the
 * members move between screens and call the repositories.
 */
class AuthViewModel(
    val authRepository: AuthRepository,
    val hotspotRepository: HotspotRepository,
    val marketplaceRepository: MarketplaceRepository,
    val walletRepository: WalletRepository,
    val locationsRepository: LocationsRepository,
    val pppoeRepository: PppoeRepository,
    val platformAdminRepository: PlatformAdminRepository,
    private val config: AppConfig,
    private val appContext: Context,
) : ViewModel() {
    var state by mutableStateOf(AuthUiState(hasStoredSession = authRepository.hasStoredSession()))
        internal set

    // The names the screens and the AuthViewModel extensions reach the repositories by.
    internal val repository get() = authRepository
    val account get() = authRepository

    /** The local settings with the network's remote config laid over them. */
    val effectiveConfig: AppConfig get() = config.withRemote(state.appConfig)

    val accessToken: String? get() = state.session?.accessToken

    /** Screens to return to, newest last. */
    private val backStack = ArrayDeque<AuthScreen>()

    init {
        viewModelScope.launch { start() }
    }

    /** Splash: load the network's config and restore a saved session, then Home or Login. */
    private suspend fun start() {
        val began = System.currentTimeMillis()
        state = state.copy(splashStatus = "جاري التحميل")
        val remote = runCatching { hotspotRepository.appConfig() }.getOrNull()
        val session = if (authRepository.hasStoredSession()) authRepository.restoreSession() else null
        delay((SPLASH_MIN_MS - (System.currentTimeMillis() - began)).coerceAtLeast(0))
        state = state.copy(
            appConfig = remote ?: state.appConfig,
            session = session,
            hasStoredSession = session != null,
            splashStatus = "",
            screen = if (session != null) AuthScreen.Home else AuthScreen.Login,
        )
        if (session != null) loadHome()
    }

    fun hasSavedSession(): Boolean = authRepository.hasStoredSession()

    // ── Signing in and out ──

    fun login(phone: String, password: String) {
        viewModelScope.launch {
            state = state.copy(isLoading = true, error = null, notice = null)
            runCatching { authRepository.login(AuthInputValidator.normalizePhoneInput(phone), password) }
                .onSuccess { session ->
                    backStack.clear()
                    state = state.copy(
                        isLoading = false,
                        session = session,
                        hasStoredSession = true,
                        phone = session.user.phone,
                        pendingVaultSave = VaultSave(phone, password),
                        screen = AuthScreen.Home,
                    )
                    loadHome()
                }
                .onFailure { state = state.copy(isLoading = false, error = it.toUserFacingError("تعذر تسجيل الدخول.")) }
        }
    }

    /** Signs out this device, or every device, and returns to Login with nothing kept. */
    fun logout(logoutFromAllDevices: Boolean = false) {
        viewModelScope.launch {
            if (logoutFromAllDevices) authRepository.logoutAll() else authRepository.logout()
            backStack.clear()
            state = AuthUiState(screen = AuthScreen.Login, appConfig = state.appConfig)
        }
    }

    // ── Home ──

    /** Home's data: the current card and the wallet. */
    fun refreshHome() {
        viewModelScope.launch { loadHome() }
    }

    private suspend fun loadHome() {
        state = state.copy(currentCardLoading = true, homeRefreshing = true)
        val card = runCatching { hotspotRepository.currentCard() }
        state = state.copy(
            currentCard = card.getOrNull()?.currentCard ?: state.currentCard.takeIf { card.isFailure },
            currentCardLoading = false,
            homeRefreshing = false,
        )
        refreshWalletQuietly()
    }

    /** Reloads the balance; a failure keeps the one shown. */
    fun refreshWalletQuietly() {
        if (state.session == null) return
        viewModelScope.launch {
            runCatching { walletRepository.balance() }.onSuccess { state = state.copy(walletBalance = it.wallet) }
        }
    }

    fun refreshPlatformAdmin() {
        viewModelScope.launch {
            runCatching { platformAdminRepository.me() }
                .onSuccess {
                    state = state.copy(isPlatformAdmin = it.platformAdmin)
                    // Top-up alerts ring only for platform admins.
                    TopupAlertSettings.setAdmin(appContext, it.platformAdmin)
                    AdminTopupAlertService.sync(appContext)
                }
        }
    }

    /** Keeps what the app knows of the Android network; a change refreshes Home's card. */
    fun onAndroidNetworkChanged(network: AndroidNetworkState, force: Boolean = false) {
        val changed = network.connected && network.isWifi != state.androidWifiConnected
        state = state.copy(
            androidWifiConnected = network.connected && network.isWifi,
            networkContextVersion = state.networkContextVersion + 1,
        )
        if ((changed || force) && state.session != null && state.screen == AuthScreen.Home) refreshHome()
    }

    // ── Navigation ──

    private fun navigate(screen: AuthScreen) {
        if (screen == state.screen) return
        backStack.addLast(state.screen)
        if (backStack.size > MAX_BACK_STACK) backStack.removeFirst()
        state = state.copy(screen = screen, error = null, notice = null)
    }

    /** One screen back; at the start of the history nothing changes. */
    fun goBack() {
        val previous = backStack.removeLastOrNull() ?: return
        state = state.copy(screen = previous, error = null, notice = null)
    }

    fun openHome() {
        backStack.clear()
        state = state.copy(screen = if (state.session != null) AuthScreen.Home else AuthScreen.Login)
        if (state.session != null) refreshHome()
    }

    fun openRegister() = navigate(AuthScreen.Register)
    fun openForgotPassword() = navigate(AuthScreen.ForgotPassword)
    fun openAccount() = navigate(AuthScreen.Account)
    fun openCustomerHub() = navigate(AuthScreen.CustomerHub)

    fun openWallet() {
        navigate(AuthScreen.Wallet)
        refreshWalletQuietly()
    }

    fun openOperations() {
        navigate(AuthScreen.Operations)
        refreshOperations()
    }

    fun openAdminTab(tab: PlatformAdminTab) {
        state = state.copy(platformTab = tab)
        navigate(AuthScreen.PlatformAdmin)
    }

    // ── Router linking (network owner) ──

    fun openLinkRouterSetup() = navigate(AuthScreen.LinkRouterSetup)

    /** The owner links the router later: straight to the network's dashboard. */
    fun skipMikrotikSetup() {
        backStack.clear()
        state = state.copy(screen = AuthScreen.NetworkDashboard)
    }

    /** One more router after the main one: the linking steps again, for the next router. */
    fun addAnotherRouter() {
        state = state.copy(routerIndex = state.routerIndex + 1, routerSetupDone = false, awaitingMoreRouters = true)
        navigate(AuthScreen.LinkRouterSetup)
    }

    /** Linking is done: on to the packages, or to the dashboard. */
    fun finishRouterSetup(addPackages: Boolean) {
        backStack.clear()
        state = state.copy(
            awaitingMoreRouters = false,
            screen = if (addPackages) AuthScreen.PackagesManagement else AuthScreen.NetworkDashboard,
        )
    }

    // ── Messages ──

    fun showError(message: String) {
        state = state.copy(error = message)
    }

    fun showSuccess(message: String) {
        state = state.copy(successMessage = message)
    }

    fun dismissError() {
        state = state.copy(error = null)
    }

    fun dismissSuccess() {
        state = state.copy(successMessage = null)
    }

    // ── One-shot requests that the app shell carries out ──

    fun consumeVaultSave() {
        state = state.copy(pendingVaultSave = null)
    }

    fun consumeAutofillCommit() {
        state = state.copy(pendingAutofillCommit = false)
    }

    /** Takes a receipt shared into the app, once signed in, and opens the top-up with it. */
    fun consumeSharedReceipt(context: Context) {
        if (state.session == null || state.screen == AuthScreen.Splash) return
        SharedReceiptStore.takeProblem(context)?.let { showError(it) }
        val receipt = SharedReceiptStore.takeArmed(context) ?: return
        state = state.copy(sharedReceipt = receipt, topupReceiptFileName = receipt.fileName)
        navigate(AuthScreen.WalletTopUp)
    }

    // ── Operations ──

    fun setOperationsScope(scope: OperationsScope) {
        state = state.copy(operationsScope = scope)
        refreshOperations()
    }

    fun setOperationsRange(range: OperationsRange) {
        state = state.copy(operationsRange = range)
        refreshOperations()
    }

    fun refreshOperations() {
        viewModelScope.launch {
            state = state.copy(operationsLoading = true)
            val range = state.operationsRange.value
            runCatching {
                if (state.operationsScope == OperationsScope.Network) hotspotRepository.networkOperations(range)
                else hotspotRepository.operations(range)
            }.onSuccess {
                state = state.copy(
                    operationsLoading = false,
                    operations = it.operations,
                    operationsSalesCount = it.summary?.salesCount ?: 0,
                    operationsSalesTotal = it.summary?.salesTotal ?: "0",
                )
            }.onFailure { state = state.copy(operationsLoading = false, error = it.toUserFacingError("تعذر تحميل العمليات.")) }
        }
    }

    /** An operation's order: its cards and receipt. */
    fun openOperationOrder(orderId: String) {
        viewModelScope.launch {
            runCatching { marketplaceRepository.order(orderId) }
                .onSuccess {
                    state = state.copy(marketplaceOrder = it.order, marketplaceStage = MarketplaceStage.Success)
                    navigate(AuthScreen.PurchaseCard)
                }
                .onFailure { showError(it.toUserFacingError("تعذر فتح الطلب.")) }
        }
    }

    // ── Top-up review (platform admin) ──

    fun openAdminTopups() {
        navigate(AuthScreen.TopupReview)
        state = state.copy(topupReviewSelected = null)
        viewModelScope.launch { loadTopupRequests() }
    }

    private suspend fun loadTopupRequests() {
        val token = accessToken ?: return
        state = state.copy(topupReviewLoading = true, topupReviewError = null)
        runCatching { authRepository.listTopupRequests(token) }
            .onSuccess { state = state.copy(topupReviewLoading = false, topupReviewRequests = it.requests) }
            .onFailure { state = state.copy(topupReviewLoading = false, topupReviewError = it.toUserFacingError("تعذر تحميل طلبات الشحن.")) }
    }

    fun openTopupRequestById(id: String) {
        navigate(AuthScreen.TopupReview)
        val token = accessToken ?: return
        viewModelScope.launch {
            runCatching { authRepository.getTopupRequest(token, id) }
                .onSuccess { state = state.copy(topupReviewSelected = it.request) }
                .onFailure { state = state.copy(topupReviewError = it.toUserFacingError("تعذر فتح طلب الشحن.")) }
        }
    }

    fun openTopupRequest(request: AdminTopupRequest) {
        state = state.copy(topupReviewSelected = request)
    }

    fun closeTopupRequest() {
        state = state.copy(topupReviewSelected = null)
    }

    /** Approves (with the credited [amount]), rejects or asks about a request (with [note]). */
    fun actOnTopupRequest(id: String, action: String, note: String? = null, amount: String? = null) {
        val token = accessToken ?: return
        viewModelScope.launch {
            state = state.copy(topupReviewActing = true, topupReviewError = null)
            runCatching {
                when (action) {
                    "approve" -> authRepository.approveTopupRequest(token, id, amount.orEmpty())
                    "reject" -> authRepository.rejectTopupRequest(token, id, note.orEmpty())
                    else -> authRepository.askTopupInformation(token, id, note.orEmpty())
                }
            }.onSuccess {
                state = state.copy(
                    topupReviewActing = false,
                    topupReviewSelected = it.request,
                    topupReviewRequests = state.topupReviewRequests.map { r -> if (r.id == id) it.request else r },
                )
            }.onFailure { state = state.copy(topupReviewActing = false, topupReviewError = it.toUserFacingError("تعذر تنفيذ الإجراء.")) }
        }
    }

    // ── Card usage board (network owner) ──

    fun openCardUsageDetail(cardId: String) {
        val token = accessToken ?: return
        viewModelScope.launch {
            state = state.copy(cardUsageDetailLoading = true)
            runCatching { authRepository.cardUsageDetail(token, cardId) }
                .onSuccess { state = state.copy(cardUsageDetailLoading = false, cardUsageDetail = it) }
                .onFailure { state = state.copy(cardUsageDetailLoading = false, cardUsageError = it.toUserFacingError("تعذر تحميل تفاصيل الكرت.")) }
        }
    }

    fun closeCardUsageDetail() {
        state = state.copy(cardUsageDetail = null, cardUsageDetailLoading = false)
    }

    // ── Point of sale (reseller) ──

    fun refreshPos() {
        viewModelScope.launch {
            state = state.copy(posLoading = true, posError = null)
            runCatching { authRepository.resellerMe() }
                .onSuccess { state = state.copy(posLoading = false, posMe = it) }
                .onFailure { state = state.copy(posLoading = false, posError = it.toUserFacingError("تعذر تحميل نقطة البيع.")) }
        }
    }

    fun openPosNetwork(accountId: String) {
        state = state.copy(posAccountId = accountId, posDetail = null)
        navigate(AuthScreen.PosNetwork)
    }

    fun refreshPosNetwork() {
        val accountId = state.posAccountId.takeIf { it.isNotBlank() } ?: return
        viewModelScope.launch {
            state = state.copy(posLoading = true, posError = null)
            runCatching { authRepository.posAccount(accountId) }
                .onSuccess { state = state.copy(posLoading = false, posDetail = it) }
                .onFailure { state = state.copy(posLoading = false, posError = it.toUserFacingError("تعذر تحميل الحساب.")) }
        }
    }

    fun posRename(name: String, onDone: () -> Unit) {
        val accountId = state.posAccountId.takeIf { it.isNotBlank() } ?: return
        viewModelScope.launch {
            runCatching { authRepository.renamePosAccount(accountId, name.trim()) }
                .onSuccess { onDone(); refreshPosNetwork() }
                .onFailure { state = state.copy(posError = it.toUserFacingError("تعذر حفظ الاسم.")) }
        }
    }

    /** Buying cards for the shop: the marketplace, at the shop's price. */
    fun posBuyCards() {
        posContext()?.let { state = state.copy(posContext = it, marketplaceStage = MarketplaceStage.Networks) }
        navigate(AuthScreen.PurchaseCard)
    }

    /** Paying a customer's home subscription from the shop. */
    fun posPaySubscription() {
        posContext()?.let { state = state.copy(posContext = it) }
        navigate(AuthScreen.PppoeLink)
    }

    private fun posContext(): PosContext? = state.posDetail?.account?.let {
        PosContext(it.id, it.network?.id.orEmpty(), it.network?.name.orEmpty())
    }

    // ── Files picked or saved by the app shell ──

    fun onImportFileParsed(cards: List<Pair<String, String?>>) {
        state = state.copy(importParsedCards = cards, importParsedCount = cards.size, importPickError = null)
    }

    fun onImportFileError(message: String) {
        state = state.copy(importPickError = message)
    }

    fun onGeneratedCardsSaved(message: String) = showSuccess(message)

    fun onGeneratedCardsSaveFailed(message: String) = showError(message)

    fun onNetworkCardsExported(count: Int) {
        state = state.copy(networkCardExport = null, successMessage = "تم تصدير $count كرت.")
    }

    fun onNetworkCardExportFailed(message: String) = showError(message)

    // Settings and security

    fun openSettings() = navigate(AuthScreen.Settings)
    fun openNotificationSettings() = navigate(AuthScreen.NotificationSettings)

    /** The signed-in user's name and place, as the profile card shows them. */
    fun loadProfile() {
        viewModelScope.launch { runCatching { authRepository.me() }.onSuccess(::showProfile) }
    }

    private fun showProfile(user: com.velvinor.hotspot.data.model.UserSummary) {
        state = state.copy(
            profileFullName = user.fullName.orEmpty(),
            profileGovernorateName = user.governorateName.orEmpty(),
            profileDistrictName = user.districtName.orEmpty(),
            session = state.session?.copy(user = user),
        )
    }

    fun loadGovernorates() {
        viewModelScope.launch {
            runCatching { locationsRepository.governorates() }.onSuccess { state = state.copy(governorates = it) }
        }
    }

    /** A governorate was picked: its districts replace the previous one's. */
    fun selectGovernorate(id: String, name: String) {
        state = state.copy(districts = emptyList())
        viewModelScope.launch {
            runCatching { locationsRepository.districts(id) }.onSuccess { state = state.copy(districts = it) }
        }
    }

    /** Saves the name, and the place when a governorate was picked; null fields stay as they are. */
    fun saveProfile(fullName: String, governorateId: String?, districtId: String?) {
        viewModelScope.launch {
            state = state.copy(isLoading = true)
            runCatching { authRepository.updateProfile(fullName.takeIf { it.isNotBlank() }, governorateId, districtId) }
                .onSuccess {
                    state = state.copy(isLoading = false)
                    showProfile(it)
                    showSuccess("تم حفظ بياناتك.")
                }
                .onFailure { state = state.copy(isLoading = false, error = it.toUserFacingError("تعذر حفظ البيانات.")) }
        }
    }

    /** Deletes the account for good and returns to Login; a failure is shown and nothing changes. */
    suspend fun deleteAccount() {
        runCatching { authRepository.deleteAccount() }
            .onSuccess {
                backStack.clear()
                state = AuthUiState(screen = AuthScreen.Login, appConfig = state.appConfig, successMessage = "تم حذف حسابك.")
            }
            .onFailure { showError(it.toUserFacingError("تعذر حذف الحساب.")) }
    }
}
