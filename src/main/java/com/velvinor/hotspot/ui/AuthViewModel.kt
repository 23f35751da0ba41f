/*
 * Drives the app's screens: one AuthUiState held in Compose state, replaced by a copy at each
 * change so screens redraw, plus a bounded back stack. Most public methods either switch screens
 * through navigate, or launch a coroutine in viewModelScope that calls a repository and folds its
 * answer, or a toUserFacingError message, into state. Construction runs the splash: remote config,
 * a restored session, then Home or Login. Platform-admin links wait behind a 2FA gate held in
 * afterPlatform2fa, and the OTP countdown and card generation each keep one Job. Top-level helpers
 * check a portal host, price a shop subscription and word errors.
 */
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
import com.velvinor.hotspot.data.marketplace.MarketplacePurchaseRules
import com.velvinor.hotspot.data.model.AdminTopupRequest
import com.velvinor.hotspot.data.model.OtpStart
import com.velvinor.hotspot.data.model.PaymentMethod
import com.velvinor.hotspot.data.model.PlatformNetwork
import com.velvinor.hotspot.data.model.SubscriptionNetwork
import com.velvinor.hotspot.data.model.SubscriptionPackage
import com.velvinor.hotspot.data.model.TransferQuote

import com.velvinor.hotspot.data.model.MarketplaceNetwork
import com.velvinor.hotspot.data.model.MarketplaceOrder
import com.velvinor.hotspot.data.model.MarketplacePackage
import com.velvinor.hotspot.data.network.ApiException
import com.velvinor.hotspot.monitor.AlertRules
import com.velvinor.hotspot.monitor.DeviceCardStore
import com.velvinor.hotspot.push.Push
import com.velvinor.hotspot.share.SharedReceiptStore
import com.velvinor.hotspot.system.AndroidNetworkState
import com.velvinor.hotspot.ui.toggleMarketplaceFavorite as toggleFavorite
import java.io.IOException
import com.velvinor.hotspot.data.routeros.RouterOsConnection
import com.velvinor.hotspot.data.routeros.RouterOsException
import kotlin.jvm.internal.Ref
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A hotspot host, optionally behind an `http://` / `https://` scheme and with any path
 * dropped. Blank or oversized input is rejected; a dotted quad must have in-range octets.
 */
internal fun isValidPortalHost(value: String): Boolean {
    val host = value.trim().removePrefix("http://").removePrefix("https://")
        .trimEnd(*charArrayOf()).substringBefore('/')
    // 253 characters is the longest a DNS name may be in text form, so anything longer is refused
    // before any pattern is tried.
    if (host.isBlank() || host.length > 253) return false
    if (Regex("").matches(host)) {
        return host.split(*charArrayOf()).all { octet ->
            val n = octet.toInt()
            // Each part split out of the host must lie in 0..255; `all` stops at the first part
            // that falls outside that range.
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
    // A list price that doesn't parse as a number, such as "free", comes back exactly as it was
    // given.
    val list = listPrice.toBigDecimalOrNull() ?: return listPrice
    // A null, zero or negative margin leaves the price untouched, so no discount is applied when
    // the network sets none.
    val margin = marginPercent?.takeIf { it > 0 } ?: return listPrice
    // The discount is rounded to two places before it is subtracted. For example, "9.99" at 10
    // gives 0.999, which rounds to 1.00, and the result is "8.99". "100" at 15 gives "85.00".
    return list.subtract(
        list.multiply(BigDecimal.valueOf(margin)).divide(BigDecimal(100), 2, RoundingMode.HALF_UP)
    ).setScale(2, RoundingMode.HALF_UP).toPlainString()
}

private val CARD_NAME = Regex("")

/**
 * Raised alerts for cards kept on this device are keyed by this prefix plus the card's username,
 * and unlinkCard clears them under that same key.
 */
private const val DEVICE_CARD_PREFIX = "device:"

/**
 * At most 12 screens are remembered. Past that, navigate drops the oldest entry, so going back far
 * enough stops early instead of growing without bound.
 */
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
    /**
     * The stored-session flag is read synchronously at construction, so the first frame already
     * knows whether a session may be restored. Only code in this module can assign state, which
     * the AuthViewModel extension functions rely on.
     */
    var state by mutableStateOf(AuthUiState(hasStoredSession = authRepository.hasStoredSession()))
        internal set

    // The names the screens and the AuthViewModel extensions reach the repositories by.
    internal val repository get() = authRepository
    /**
     * This is the same AuthRepository under a second name; updatePayoutAccount reaches
     * setPayoutAccount through it.
     */
    val account get() = authRepository

    /** The local settings with the network's remote config laid over them. */
    val effectiveConfig: AppConfig get() = config.withRemote(state.appConfig)

    /**
     * This is null while signed out. Many owner and admin actions return at once without a token
     * and leave state untouched.
     */
    val accessToken: String? get() = state.session?.accessToken

    /** Screens to return to, newest last. */
    private val backStack = ArrayDeque<AuthScreen>()

    /**
     * The splash run begins as soon as the ViewModel is built, before any screen calls in.
     */
    init {
        viewModelScope.launch { start() }
    }

    /** Splash: load the network's config and restore a saved session, then Home or Login. */
    private suspend fun start() {
        // The start time is kept so that the delay below can top the splash up to SPLASH_MIN_MS,
        // whatever the network took.
        val began = System.currentTimeMillis()
        state = state.copy(splashStatus = "جاري التحميل")
        // Any failure is caught here. Only an IOException counts as being offline; other failures
        // fall through with remote null, and the config already in state is kept.
        val loaded = runCatching { hotspotRepository.appConfig() }
        val remote = loaded.getOrNull()
        // The server can't be reached: the temporary connection error shows until a retry gets through.
        val offline = loaded.exceptionOrNull() is IOException
        // When the server can't be reached, no session is restored, so an offline start never
        // signs anyone in.
        val session = if (!offline && authRepository.hasStoredSession()) authRepository.restoreSession() else null
        // This waits out the rest of the minimum. If the config took 900 ms, it waits 1500 ms; if
        // the config took longer than 2400 ms, it waits 0.
        delay((SPLASH_MIN_MS - (System.currentTimeMillis() - began)).coerceAtLeast(0))
        // When offline, the screen stays on the splash and clientOffline shows the connection
        // error; retryStart runs start() again from the top.
        if (offline) {
            state = state.copy(clientOffline = true, isLoading = false, splashStatus = "")
            return
        }
        // The restored session decides both the screen and hasStoredSession. A stored session that
        // fails to restore lands on Login with the flag cleared.
        state = state.copy(
            clientOffline = false,
            isLoading = false,
            appConfig = remote ?: state.appConfig,
            session = session,
            hasStoredSession = session != null,
            splashStatus = "",
            screen = if (session != null) AuthScreen.Home else AuthScreen.Login,
        )
        // Home's data loads only once a session exists, because the card and wallet calls need
        // one.
        if (session != null) loadHome()
    }

    /**
     * This asks the repository directly instead of reading state.hasStoredSession, so it reflects
     * storage as it is now.
     */
    fun hasSavedSession(): Boolean = authRepository.hasStoredSession()

    // ── Signing in and out ──

    fun login(phone: String, password: String) {
        // isLoading drives the button spinner; error and notice are cleared so a stale message
        // doesn't sit beside the new attempt.
        viewModelScope.launch {
            state = state.copy(isLoading = true, error = null, notice = null)
            // The phone is normalized before it is sent; the password goes exactly as typed.
            runCatching { authRepository.login(AuthInputValidator.normalizePhoneInput(phone), password) }
                .onSuccess { session ->
                    backStack.clear()
                    // A NETWORK_ADMIN role lands on the network dashboard and everyone else on
                    // Home. pendingVaultSave carries the phone as typed plus the password, for the
                    // app shell to offer saving; consumeVaultSave clears it afterwards.
                    state = state.copy(
                        isLoading = false,
                        session = session,
                        hasStoredSession = true,
                        phone = session.user.phone,
                        pendingVaultSave = VaultSave(phone, password),
                        screen = if (session.user.role == "NETWORK_ADMIN") AuthScreen.NetworkDashboard else AuthScreen.Home,
                    )
                    // Home's card and wallet load even when an owner lands on the dashboard.
                    loadHome()
                }
                .onFailure { state = state.copy(isLoading = false, error = it.toUserFacingError("تعذر تسجيل الدخول.")) }
        }
    }

    /** Signs out this device, or every device, and returns to Login with nothing kept. */
    fun logout(logoutFromAllDevices: Boolean = false) {
        viewModelScope.launch {
            // logoutAll ends every device's session and logout only this one; state is rebuilt
            // afterwards either way.
            if (logoutFromAllDevices) authRepository.logoutAll() else authRepository.logout()
            // A signed-out device no longer polls or rings for top-ups.
            TopupAlertSettings.setAdmin(appContext, false)
            AdminTopupAlertService.sync(appContext)
            backStack.clear()
            // Everything is replaced by a fresh AuthUiState, keeping only appConfig, so no user
            // data outlives the session.
            state = AuthUiState(screen = AuthScreen.Login, appConfig = state.appConfig)
        }
    }

    // ── Home ──

    /** Home's data: the current card and the wallet. */
    fun refreshHome() {
        // refreshHome is the public entry; it runs the private loadHome in the ViewModel's scope.
        viewModelScope.launch { loadHome() }
    }

    private suspend fun loadHome() {
        // currentCardLoading drives the card's placeholder, and homeRefreshing drives
        // pull-to-refresh.
        state = state.copy(currentCardLoading = true, homeRefreshing = true)
        // Failures are caught so that one failed card call doesn't cancel the wallet refresh that
        // follows.
        val card = runCatching { hotspotRepository.currentCard() }
        // On success, the server's card replaces the old one, including a null that clears it. On
        // failure, the card already shown stays, because takeIf keeps it only when the call
        // failed.
        state = state.copy(
            currentCard = card.getOrNull()?.currentCard ?: state.currentCard.takeIf { card.isFailure },
            currentCardLoading = false,
            homeRefreshing = false,
        )
        // The wallet loads in its own coroutine, so the card appears without waiting for the
        // balance.
        refreshWalletQuietly()
    }

    /** Reloads the balance; a failure keeps the one shown. */
    fun refreshWalletQuietly() {
        // Without a session there is no balance to ask for, so the call is skipped.
        if (state.session == null) return
        viewModelScope.launch {
            // Only success writes to state; a failed call leaves walletBalance as it was and shows
            // no error.
            runCatching { walletRepository.balance() }.onSuccess { state = state.copy(walletBalance = it.wallet) }
        }
    }

    fun refreshPlatformAdmin() {
        viewModelScope.launch {
            // A failed me() call changes nothing, so the admin flag and alert service keep their
            // last setting.
            runCatching { platformAdminRepository.me() }
                .onSuccess {
                    // isPlatformAdmin is taken straight from the server's answer each time, so a
                    // revoked role takes effect on the next refresh.
                    state = state.copy(isPlatformAdmin = it.platformAdmin)
                    // Top-up alerts ring only for platform admins.
                    TopupAlertSettings.setAdmin(appContext, it.platformAdmin)
                    AdminTopupAlertService.sync(appContext)
                }
        }
    }

    /** Tells the server where to push for the signed-in account; nothing while push is off. */
    fun registerPushToken() {
        // With no signed-in user id there is no account to register the token under.
        val account = state.session?.user?.id ?: return
        // Push.register receives the repository's registerPushToken as its sender. Any failure is
        // swallowed, so push stays best effort.
        viewModelScope.launch { runCatching { Push.register(appContext, account, authRepository::registerPushToken) } }
    }

    /** Keeps what the app knows of the Android network; a change refreshes Home's card. */
    fun onAndroidNetworkChanged(network: AndroidNetworkState, force: Boolean = false) {
        // Only a connected network can count as a change, so a disconnect never triggers
        // refreshes. For example, if Wi-Fi was false and the device now joins Wi-Fi, changed is
        // true; if the device drops off, changed is false.
        val changed = network.connected && network.isWifi != state.androidWifiConnected
        // The Wi-Fi flag is always rewritten, so losing the network still clears it even though
        // that doesn't count as a change.
        state = state.copy(
            androidWifiConnected = network.connected && network.isWifi,
            networkContextVersion = state.networkContextVersion + 1,
        )
        // Home's card is refreshed only while signed in and actually on Home; other screens wait
        // for their own loads.
        if ((changed || force) && state.session != null && state.screen == AuthScreen.Home) refreshHome()
        // Hotspot detection runs on a change or a forced call whatever the screen or session,
        // because the sign-in flow needs it too.
        if (changed || force) followNetwork(network)
    }

    // ── Navigation ──

    private fun navigate(screen: AuthScreen) {
        // Opening the screen already shown pushes nothing, so repeated taps don't fill the history
        // with duplicates.
        if (screen == state.screen) return
        // The screen being left is pushed before the switch, so goBack returns to it.
        backStack.addLast(state.screen)
        // At 13 entries the oldest is dropped, which keeps the history at 12 screens.
        if (backStack.size > MAX_BACK_STACK) backStack.removeFirst()
        // Messages belong to the screen that showed them, so they are cleared on every navigation.
        state = state.copy(screen = screen, error = null, notice = null)
    }

    /** One screen back; at the start of the history nothing changes. */
    fun goBack() {
        // With an empty history, back does nothing instead of leaving the signed-in area.
        val previous = backStack.removeLastOrNull() ?: return
        // Messages are cleared on the way back too, the same as on the way forward.
        state = state.copy(screen = previous, error = null, notice = null)
    }

    fun openHome() {
        // Home is the root, so the history is cleared; back from Home then does nothing.
        backStack.clear()
        // A signed-out user is sent to Login instead of Home.
        state = state.copy(screen = if (state.session != null) AuthScreen.Home else AuthScreen.Login)
        // Home's data reloads each time it is reopened, so the figures aren't stale.
        if (state.session != null) refreshHome()
    }

    fun openRegister() = navigate(AuthScreen.Register)
    fun openForgotPassword() = navigate(AuthScreen.ForgotPassword)
    fun openAccount() = navigate(AuthScreen.Account)
    fun openCustomerHub() = navigate(AuthScreen.CustomerHub)

    /**
     * The balance reload runs after the switch, so the screen opens at once with the old figure.
     */
    fun openWallet() {
        navigate(AuthScreen.Wallet)
        refreshWalletQuietly()
    }

    /**
     * The list reloads for whatever scope and range state already holds.
     */
    fun openOperations() {
        navigate(AuthScreen.Operations)
        refreshOperations()
    }

    fun openAdminTab(tab: PlatformAdminTab) {
        // Opening a tab directly drops any link still waiting behind the 2FA gate, so a later pass
        // doesn't jump somewhere else.
        afterPlatform2fa = null
        // The tab is set before navigating, so it changes even when PlatformAdmin is already
        // showing and navigate does nothing.
        state = state.copy(platformTab = tab)
        navigate(AuthScreen.PlatformAdmin)
    }

    // ── Router linking (network owner) ──

    fun openLinkRouterSetup() = navigate(AuthScreen.LinkRouterSetup)

    /** The owner links the router later: straight to the network's dashboard. */
    fun skipMikrotikSetup() {
        // The history is cleared, so back from the dashboard can't return to the setup steps.
        backStack.clear()
        state = state.copy(screen = AuthScreen.NetworkDashboard)
    }

    /** One more router after the main one: the linking steps again, for the next router. */
    fun addAnotherRouter() {
        // This moves to the next router's index, clears the previous router's steps and done flag,
        // and marks that more routers are expected.
        state = state.copy(routerIndex = state.routerIndex + 1, routerSetupDone = false, routerSetupSteps = emptyList(), awaitingMoreRouters = true)
        // AddRouter is pushed onto the history, so back returns to where the owner was.
        navigate(AuthScreen.AddRouter)
    }

    /** Linking is done: on to the packages, or to the dashboard. */
    fun finishRouterSetup(addPackages: Boolean) {
        // awaitingMoreRouters ends here, and the history is cleared because either destination is
        // a root.
        backStack.clear()
        state = state.copy(
            awaitingMoreRouters = false,
            screen = if (addPackages) AuthScreen.PackagesManagement else AuthScreen.NetworkDashboard,
        )
    }

    // ── Messages ──

    fun showError(message: String) {
        // Only the message is set; callers reset their own loading flags.
        state = state.copy(error = message)
    }

    fun showSuccess(message: String) {
        // The message stays up until dismissSuccess clears it.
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
        // The shell calls this once it has acted on pendingVaultSave, so the save prompt isn't
        // offered twice.
        state = state.copy(pendingVaultSave = null)
    }

    fun consumeAutofillCommit() {
        // This clears the one-shot autofill flag after the shell has used it.
        state = state.copy(pendingAutofillCommit = false)
    }

    /** Takes a receipt shared into the app, once signed in, and opens the top-up with it. */
    fun consumeSharedReceipt(context: Context) {
        // While signed out or on the splash nothing is taken, so the receipt waits in the store
        // for a later call.
        if (state.session == null || state.screen == AuthScreen.Splash) return
        // A problem recorded with the share is shown even when no receipt is ready.
        SharedReceiptStore.takeProblem(context)?.let { showError(it) }
        // takeArmed returns null when no receipt is waiting, and then nothing else happens.
        val receipt = SharedReceiptStore.takeArmed(context) ?: return
        // The receipt's file name pre-fills the form, so it reads as already attached.
        state = state.copy(sharedReceipt = receipt, topupReceiptFileName = receipt.fileName)
        navigate(AuthScreen.WalletTopUp)
    }

    // ── Operations ──

    fun setOperationsScope(scope: OperationsScope) {
        // Changing the scope reloads the list at once with the current range.
        state = state.copy(operationsScope = scope)
        refreshOperations()
    }

    fun setOperationsRange(range: OperationsRange) {
        // Changing the range reloads the list at once with the current scope.
        state = state.copy(operationsRange = range)
        refreshOperations()
    }

    fun refreshOperations() {
        viewModelScope.launch {
            state = state.copy(operationsLoading = true)
            // The range value is read before the call, so a range change made meanwhile starts its
            // own load.
            val range = state.operationsRange.value
            runCatching {
                // The Network scope asks for the network's operations; any other scope asks for
                // the user's own.
                if (state.operationsScope == OperationsScope.Network) hotspotRepository.networkOperations(range)
                else hotspotRepository.operations(range)
            }.onSuccess {
                // A missing summary shows zero sales and a total of "0" instead of leaving the old
                // figures.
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
            // The order's cards and receipt are shown on the purchase screen at its success stage.
            runCatching { marketplaceRepository.order(orderId) }
                .onSuccess {
                    state = state.copy(marketplaceOrder = it.order, marketplaceStage = MarketplaceStage.Success)
                    // Navigation happens only once the order has loaded, so a failure leaves the
                    // user where they were.
                    navigate(AuthScreen.PurchaseCard)
                }
                .onFailure { showError(it.toUserFacingError("تعذر فتح الطلب.")) }
        }
    }

    // ── Top-up review (platform admin) ──

    fun openAdminTopups() = behindPlatform2fa {
        // This runs only after the 2FA gate is passed. The selection is cleared so the list opens
        // and not an earlier request.
        navigate(AuthScreen.TopupReview)
        state = state.copy(topupReviewSelected = null)
        // The list loads in the background after the screen has switched.
        viewModelScope.launch { loadTopupRequests() }
    }

    private suspend fun loadTopupRequests() {
        // Without a token the spinner never starts and the list stays as it was.
        val token = accessToken ?: return
        state = state.copy(topupReviewLoading = true, topupReviewError = null)
        // Errors go to topupReviewError, the review screen's own message, and not to the global
        // error.
        runCatching { authRepository.listTopupRequests(token) }
            .onSuccess { state = state.copy(topupReviewLoading = false, topupReviewRequests = it.requests) }
            .onFailure { state = state.copy(topupReviewLoading = false, topupReviewError = it.toUserFacingError("تعذر تحميل طلبات الشحن.")) }
    }

    /**
     * A request opened by its id (for example from a notification) also waits behind the 2FA gate.
     */
    fun openTopupRequestById(id: String) = behindPlatform2fa {
        navigate(AuthScreen.TopupReview)
        // The screen opens even when there is no token; the request just isn't fetched.
        val token = accessToken ?: return@behindPlatform2fa
        viewModelScope.launch {
            // On success the fetched request becomes the selection; on failure the error shows on
            // the review screen.
            runCatching { authRepository.getTopupRequest(token, id) }
                .onSuccess { state = state.copy(topupReviewSelected = it.request) }
                .onFailure { state = state.copy(topupReviewError = it.toUserFacingError("تعذر فتح طلب الشحن.")) }
        }
    }

    fun openTopupRequest(request: AdminTopupRequest) {
        // The request already in the list is shown as it is, without a new fetch.
        state = state.copy(topupReviewSelected = request)
    }

    fun closeTopupRequest() {
        // Clearing the selection returns the review screen to the list.
        state = state.copy(topupReviewSelected = null)
    }

    /** Approves (with the credited [amount]), rejects or asks about a request (with [note]). */
    fun actOnTopupRequest(id: String, action: String, note: String? = null, amount: String? = null) {
        // Without a token nothing happens, and topupReviewActing never turns on.
        val token = accessToken ?: return
        viewModelScope.launch {
            state = state.copy(topupReviewActing = true, topupReviewError = null)
            runCatching {
                // "approve" credits amount; "reject" sends note; any other action asks for
                // information with note. Missing strings go as empty, for example approve with
                // amount null sends "".
                when (action) {
                    "approve" -> authRepository.approveTopupRequest(token, id, amount.orEmpty())
                    "reject" -> authRepository.rejectTopupRequest(token, id, note.orEmpty())
                    else -> authRepository.askTopupInformation(token, id, note.orEmpty())
                }
            }.onSuccess {
                // The server's updated request replaces both the open one and its row in the list,
                // so status changes show without a reload.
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
        // Without a token the detail never loads.
        val token = accessToken ?: return
        viewModelScope.launch {
            state = state.copy(cardUsageDetailLoading = true)
            // A failure fills cardUsageError on the board and not the global error.
            runCatching { authRepository.cardUsageDetail(token, cardId) }
                .onSuccess { state = state.copy(cardUsageDetailLoading = false, cardUsageDetail = it) }
                .onFailure { state = state.copy(cardUsageDetailLoading = false, cardUsageError = it.toUserFacingError("تعذر تحميل تفاصيل الكرت.")) }
        }
    }

    fun closeCardUsageDetail() {
        // Clearing the loading flag here also stops a spinner left over from a detail that never
        // arrived.
        state = state.copy(cardUsageDetail = null, cardUsageDetailLoading = false)
    }

    // ── Point of sale (reseller) ──

    fun refreshPos() {
        viewModelScope.launch {
            // posError is cleared before each load, so an old failure doesn't linger.
            state = state.copy(posLoading = true, posError = null)
            // resellerMe gives the reseller's own view, which the point-of-sale screen lists.
            runCatching { authRepository.resellerMe() }
                .onSuccess { state = state.copy(posLoading = false, posMe = it) }
                .onFailure { state = state.copy(posLoading = false, posError = it.toUserFacingError("تعذر تحميل نقطة البيع.")) }
        }
    }

    fun openPosNetwork(accountId: String) {
        // The old detail is cleared, so the previous account isn't shown while the new one loads.
        state = state.copy(posAccountId = accountId, posDetail = null)
        navigate(AuthScreen.PosNetwork)
    }

    fun refreshPosNetwork() {
        // A blank account id means no account is open, so there is nothing to load.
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
            // The name is trimmed. onDone runs before the reload, so the form closes without
            // waiting for it.
            runCatching { authRepository.renamePosAccount(accountId, name.trim()) }
                .onSuccess { onDone(); refreshPosNetwork() }
                .onFailure { state = state.copy(posError = it.toUserFacingError("تعذر حفظ الاسم.")) }
        }
    }

    /** Buying cards for the shop: the marketplace, at the shop's price. */
    fun posBuyCards() {
        // When no account detail is loaded, posContext and the stage stay as they were, and only
        // the navigation happens.
        posContext()?.let { state = state.copy(posContext = it, marketplaceStage = MarketplaceStage.Networks) }
        // The shop's marketplace is the same PurchaseCard screen; posContext is what makes it sell
        // at the shop's price.
        navigate(AuthScreen.PurchaseCard)
    }

    /** Paying a customer's home subscription from the shop. */
    fun posPaySubscription() {
        // As with cards, the subscription screen pays from the shop's account only when posContext
        // is set.
        posContext()?.let { state = state.copy(posContext = it) }
        navigate(AuthScreen.PppoeLink)
    }

    private fun posContext(): PosContext? = state.posDetail?.account?.let {
        // The context holds the account id, used later as the payer, and the network's id and
        // name, which become "" when the account has no network.
        PosContext(it.id, it.network?.id.orEmpty(), it.network?.name.orEmpty())
    }

    // ── Files picked or saved by the app shell ──

    fun onImportFileParsed(cards: List<Pair<String, String?>>) {
        // The count is kept beside the list for the confirm dialog, and any earlier pick error is
        // cleared.
        state = state.copy(importParsedCards = cards, importParsedCount = cards.size, importPickError = null)
    }

    fun onImportFileError(message: String) {
        state = state.copy(importPickError = message)
    }

    /**
     * A save done by the shell is reported through the usual success message.
     */
    fun onGeneratedCardsSaved(message: String) = showSuccess(message)

    fun onGeneratedCardsSaveFailed(message: String) = showError(message)

    fun onNetworkCardsExported(count: Int) {
        // networkCardExport is cleared so the shell doesn't ask for a file again. The count goes
        // into the message.
        state = state.copy(networkCardExport = null, successMessage = "تم تصدير $count كرت.")
    }

    fun onNetworkCardExportFailed(message: String) = showError(message)

    // Start: the temporary connection error
    /** «إعادة المحاولة»: the start again, from loading the network's config. */
    fun retryStart() {
        // A retry while isLoading is already true is ignored, so repeated taps don't start several
        // splash runs at once.
        if (state.isLoading) return
        state = state.copy(isLoading = true)
        // The retry runs start() again from the top, including the minimum splash time.
        viewModelScope.launch { start() }
    }

    // Home internet (PPPoE)
    fun openHomeSubscription() = navigate(AuthScreen.PppoeLink)

    /** The home subscription's data: the networks, a fresh captcha and the linked accounts. */
    fun loadHomeSubscription() {
        // The captcha loads in its own coroutine, alongside the network list.
        refreshSubscriptionChallenge()
        viewModelScope.launch {
            // A failure to load networks is shown but doesn't stop the linked accounts from
            // loading.
            runCatching { pppoeRepository.subscriptionNetworks() }
                .onSuccess { state = state.copy(subscriptionNetworks = it.networks) }
                .onFailure { showError(it.toUserFacingError("تعذر تحميل الشبكات.")) }
            // This runs after the network call has ended, whether it succeeded or failed.
            refreshPppoeAccounts()
        }
    }

    fun selectSubscriptionNetwork(network: SubscriptionNetwork) {
        // The name is kept beside the id for showing; the id is what signInSubscription sends.
        state = state.copy(subscriptionNetworkId = network.id, subscriptionNetworkName = network.name)
    }

    fun refreshSubscriptionChallenge() {
        viewModelScope.launch {
            // The new challenge replaces the old one; a failure leaves the old one in place.
            runCatching { pppoeRepository.challenge() }
                .onSuccess { state = state.copy(subscriptionChallenge = it) }
                .onFailure { showError(it.toUserFacingError("تعذر تحميل رمز التحقق.")) }
        }
    }

    /** Signs in to the chosen network's subscription; a captcha answers once, so a refusal brings a new one. */
    fun signInSubscription(username: String, password: String, answer: String) {
        val challenge = state.subscriptionChallenge
        // A network must be chosen first, because its id goes with the sign-in.
        if (state.subscriptionNetworkId.isBlank()) return showError("اختر شبكتك أولاً.")
        // With no captcha loaded yet, one is fetched and the sign-in doesn't happen; the user
        // submits again with the new one.
        if (challenge == null) return refreshSubscriptionChallenge()
        viewModelScope.launch {
            state = state.copy(isLoading = true)
            // The challenge is the one read before launch, so the answer is checked against the
            // captcha the user saw.
            runCatching { pppoeRepository.signIn(state.subscriptionNetworkId, username, password, challenge.challengeId, answer) }
                .onSuccess { state = state.copy(isLoading = false, subscriptionResult = it, subscriptionRenewed = null) }
                .onFailure {
                    state = state.copy(isLoading = false, error = it.toUserFacingError("تعذر الدخول إلى الاشتراك."))
                    // A refused answer uses up its captcha, so a fresh one is fetched for the next
                    // try.
                    refreshSubscriptionChallenge()
                }
        }
    }

    fun signOutSubscription() {
        // Leaving clears the result, the last renewal and any pending question, and then fetches a
        // new captcha for the next sign-in.
        state = state.copy(subscriptionResult = null, subscriptionRenewed = null, subscriptionPendingPackage = null)
        refreshSubscriptionChallenge()
    }

    /** The package to renew, asked about before paying; null drops the question. */
    fun askRenewSubscription(pkg: SubscriptionPackage?) {
        // This only opens or closes the confirm dialog; nothing is charged until renewSubscription
        // runs.
        state = state.copy(subscriptionPendingPackage = pkg)
    }

    /** Renews the asked package: from the wallet, or from the shop's account at a point of sale. */
    fun renewSubscription() {
        // Renewal needs both a signed-in subscription and a package asked about; without either it
        // does nothing.
        val result = state.subscriptionResult ?: return
        val pkg = state.subscriptionPendingPackage ?: return
        viewModelScope.launch {
            state = state.copy(subscriptionRenewing = true)
            // A blank network id in the result falls back to the network chosen on the form.
            val networkId = result.network.id.ifBlank { state.subscriptionNetworkId }
            // With no point-of-sale context the account id is null, and the wallet pays instead.
            runCatching { pppoeRepository.renew(networkId, result.username, pkg.id, state.posContext?.accountId) }
                .onSuccess {
                    // The server's account replaces the one shown if one is returned. The message
                    // prefers the server's package name and charge and falls back to the package's
                    // own name and price.
                    state = state.copy(
                        subscriptionRenewing = false,
                        subscriptionPendingPackage = null,
                        subscriptionRenewed = it,
                        subscriptionResult = result.copy(account = it.account ?: result.account),
                        successMessage = "تم تجديد ${it.packageName ?: pkg.name}، وخُصم ${it.charged ?: pkg.price} ريال.",
                    )
                    // The wallet is reloaded because the renewal may have changed its balance.
                    refreshWalletQuietly()
                }
                .onFailure {
                    // The pending package is cleared on failure too, so the confirm dialog closes
                    // and the error shows instead.
                    state = state.copy(
                        subscriptionRenewing = false,
                        subscriptionPendingPackage = null,
                        error = it.toUserFacingError("تعذر تجديد الباقة."),
                    )
                }
        }
    }

    /**
     * This holds the PPPoE username as typed; linkPppoeAccount reads it from state.
     */
    fun setPppoeUsername(value: String) {
        state = state.copy(pppoeUsername = value)
    }

    /**
     * This holds the PPPoE password as typed; linkPppoeAccount reads it from state.
     */
    fun setPppoePassword(value: String) {
        state = state.copy(pppoePassword = value)
    }

    /** Links the typed PPPoE account to this user; the list of linked accounts then reloads. */
    fun linkPppoeAccount() {
        // While a link is in flight another tap is ignored, so the account isn't sent twice.
        if (state.pppoeLinking) return
        viewModelScope.launch {
            state = state.copy(pppoeLinking = true, error = null)
            // The username and password are read from state, as the setters left them.
            runCatching { pppoeRepository.link(state.pppoeUsername, state.pppoePassword) }
                .onSuccess {
                    // The fields are emptied only after success, so a failed attempt can be
                    // retried as typed.
                    state = state.copy(pppoeLinking = false, pppoeUsername = "", pppoePassword = "")
                    // The list reloads so the newly linked account appears.
                    refreshPppoeAccounts()
                }
                .onFailure { state = state.copy(pppoeLinking = false, error = it.toUserFacingError("تعذر ربط الاشتراك.")) }
        }
    }

    private suspend fun refreshPppoeAccounts() {
        // A failed list call leaves pppoeAccounts as it was and shows nothing.
        runCatching { pppoeRepository.list() }.onSuccess { state = state.copy(pppoeAccounts = it.accounts) }
    }

    // Account creation and recovery

    /** Register: sends a code to [phone] (once it passes the field's rule), then the code screen. */
    fun requestRegisterOtp(phone: String) = requestOtp(phone, OtpMode.Register)

    /** Forgot password: sends a code to the account's [phone], then the code screen. */
    fun requestForgotPasswordOtp(phone: String) = requestOtp(phone, OtpMode.ForgotPassword)

    private fun requestOtp(phone: String, mode: OtpMode) {
        // An invalid phone shows the validator's message, and no code is requested.
        AuthInputValidator.phoneError(phone)?.let { showError(it); return }
        // The normalized phone is what both requests and the later verification use.
        val normalized = AuthInputValidator.normalizePhoneInput(phone)
        viewModelScope.launch {
            state = state.copy(isLoading = true, error = null, notice = null)
            runCatching {
                // The mode decides which repository call sends the code.
                if (mode == OtpMode.Register) authRepository.requestRegisterOtp(normalized)
                else authRepository.requestForgotPasswordOtp(normalized)
            }.onSuccess { start ->
                state = state.copy(isLoading = false, phone = normalized)
                // The code screen is pushed first, then the countdown starts.
                navigate(AuthScreen.Otp(mode))
                otpSent(start)
            }.onFailure { state = state.copy(isLoading = false, error = it.toUserFacingError("تعذر إرسال رمز التحقق.")) }
        }
    }

    /** A new code for the same phone, once resendAfterSeconds has counted down to 0. */
    fun resendOtp(mode: OtpMode) {
        // Resending is refused until the countdown reaches 0.
        if (state.resendAfterSeconds > 0) return
        viewModelScope.launch {
            state = state.copy(isLoading = true, error = null, notice = null)
            runCatching {
                // The stored phone and verificationId tie the resend to the same verification.
                if (mode == OtpMode.Register) authRepository.resendRegisterOtp(state.phone, state.verificationId)
                else authRepository.resendForgotPasswordOtp(state.phone, state.verificationId)
            }.onSuccess { state = state.copy(isLoading = false); otpSent(it) }
                .onFailure { state = state.copy(isLoading = false, error = it.toUserFacingError("تعذر إعادة إرسال الرمز.")) }
        }
    }

    /**
     * The single countdown running now; a new one cancels it before starting.
     */
    private var resendCountdown: Job? = null

    /** Keeps the code's verification and counts resendAfterSeconds down, a second at a time. */
    private fun otpSent(start: OtpStart) {
        // The verification id, the delivery target, the resend wait and the server's notice all
        // come from the answer.
        state = state.copy(
            verificationId = start.verificationId,
            otpDeliveryTarget = start.whatsApp(),
            resendAfterSeconds = start.resendAfter,
            notice = start.message,
        )
        // The countdown starts from the resendAfterSeconds just stored.
        countDownResend()
    }

    private fun countDownResend() {
        // Cancelling the old loop stops two loops from taking two seconds off every second.
        resendCountdown?.cancel()
        resendCountdown = viewModelScope.launch {
            // The loop reads state on each pass, so it stops at 0. For example, 60 reaches 0 after
            // about sixty ticks.
            while (state.resendAfterSeconds > 0) {
                delay(1_000)
                // Each tick takes one second off the value in state.
                state = state.copy(resendAfterSeconds = state.resendAfterSeconds - 1)
            }
        }
    }

    /** Checks [code]; a right one leads on to the new account's password, or to the new password. */
    fun verifyOtp(mode: OtpMode, code: String) {
        // A code the validator rejects is shown as an error and never sent.
        AuthInputValidator.otpError(code)?.let { showError(it); return }
        viewModelScope.launch {
            state = state.copy(isLoading = true, error = null)
            runCatching {
                // A network owner's trial registration adds the network slug to the verification.
                if (mode == OtpMode.Register && state.pendingTrialRegistration) {
                    authRepository.verifyRegisterOtp(state.phone, state.verificationId, code.trim(), state.pendingTrialNetworkSlug).registrationToken
                } else if (mode == OtpMode.Register) {
                    authRepository.verifyRegisterOtp(state.phone, state.verificationId, code.trim()).registrationToken
                } else {
                    // Forgot-password verification yields a reset token instead of a registration
                    // token.
                    authRepository.verifyForgotPasswordOtp(state.phone, state.verificationId, code.trim()).resetToken
                }
            }.onSuccess { token ->
                state = if (mode == OtpMode.Register) {
                    state.copy(isLoading = false, registrationToken = token)
                } else {
                    state.copy(isLoading = false, resetToken = token)
                }
                // The next screen follows the mode: creating a password for a new account, or
                // resetting one.
                navigate(if (mode == OtpMode.Register) AuthScreen.CreatePassword else AuthScreen.ResetPassword)
            }.onFailure { state = state.copy(isLoading = false, error = it.toUserFacingError("تعذر التحقق من الرمز.")) }
        }
    }

    /** Creates the account with its password, name and place, signs in and opens Home. */
    fun completeRegistration(password: String, confirmation: String, fullName: String) {
        // A pending trial registration takes the owner path, which checks only the password.
        if (state.pendingTrialRegistration) return completeNetworkOwnerRegistration(password, confirmation, fullName)
        // The name is checked only when one was typed, so a blank name passes.
        val problem = AuthInputValidator.passwordError(password, confirmation)
            ?: fullName.takeIf { it.isNotBlank() }?.let { AuthInputValidator.nameError(it) }
        // The first problem found is shown, and nothing is sent.
        if (problem != null) return showError(problem)
        viewModelScope.launch {
            state = state.copy(isLoading = true, error = null)
            runCatching {
                // A governorate or district left unpicked is sent as null instead of "".
                authRepository.completeRegistration(
                    registrationToken = state.registrationToken,
                    password = password,
                    passwordConfirmation = confirmation,
                    governorateId = state.selectedGovernorateId.ifBlank { null },
                    districtId = state.selectedDistrictId.ifBlank { null },
                    fullName = fullName,
                )
            }.onSuccess { session ->
                backStack.clear()
                // The registration token is cleared once used. The vault save takes the phone
                // stored from the code step.
                state = state.copy(
                    isLoading = false,
                    session = session,
                    hasStoredSession = true,
                    registrationToken = "",
                    pendingVaultSave = VaultSave(state.phone, password),
                    phone = session.user.phone,
                    screen = AuthScreen.Home,
                )
                // Home's card and wallet load once the session is set.
                loadHome()
            }.onFailure { state = state.copy(isLoading = false, error = it.toUserFacingError("تعذر إنشاء الحساب.")) }
        }
    }

    /** Sets the new password, then Login with the phone filled in. */
    fun resetPassword(password: String, confirmation: String) {
        // A password the validator rejects is shown and not sent.
        AuthInputValidator.passwordError(password, confirmation)?.let { showError(it); return }
        viewModelScope.launch {
            state = state.copy(isLoading = true, error = null)
            // The reset token from verifyOtp authorizes the change.
            runCatching { authRepository.resetPassword(state.resetToken, password, confirmation) }
                .onSuccess {
                    // The history is cleared and Login becomes the screen, so back can't return to
                    // the reset form.
                    backStack.clear()
                    // The notice tells the user to sign in with the new password; the phone stays
                    // in state for the form.
                    state = state.copy(
                        isLoading = false,
                        resetToken = "",
                        screen = AuthScreen.Login,
                        notice = "تم تغيير كلمة المرور. سجّل الدخول بكلمة المرور الجديدة.",
                    )
                }
                .onFailure { state = state.copy(isLoading = false, error = it.toUserFacingError("تعذر تغيير كلمة المرور.")) }
        }
    }

    fun loadGovernorates() {
        // The list is fetched once. A list already in state is reused, and an empty answer means
        // it is asked for again next time.
        if (state.governorates.isNotEmpty()) return
        viewModelScope.launch {
            // locationLoading is shared with the district picker.
            state = state.copy(locationLoading = true)
            runCatching { locationsRepository.governorates() }
                .onSuccess { state = state.copy(locationLoading = false, governorates = it) }
                .onFailure { state = state.copy(locationLoading = false, error = it.toUserFacingError("تعذر تحميل المحافظات.")) }
        }
    }

    /** A new governorate drops the district chosen before it and loads its own districts. */
    fun selectGovernorate(id: String, name: String) {
        // The previous district and district list are cleared, so a district of another
        // governorate can't stay picked.
        state = state.copy(
            selectedGovernorateId = id,
            selectedGovernorateName = name,
            selectedDistrictId = "",
            selectedDistrictName = "",
            districts = emptyList(),
            locationLoading = true,
        )
        viewModelScope.launch {
            // A late answer is applied only if the same governorate is still selected, so fast
            // switching doesn't show another governorate's districts.
            runCatching { locationsRepository.districts(id) }
                .onSuccess { if (state.selectedGovernorateId == id) state = state.copy(locationLoading = false, districts = it) }
                .onFailure { state = state.copy(locationLoading = false, error = it.toUserFacingError("تعذر تحميل المديريات.")) }
        }
    }

    fun selectDistrict(id: String, name: String) {
        state = state.copy(selectedDistrictId = id, selectedDistrictName = name)
    }

    // Customer

    /**
     * Inside or outside the network's hotspot, its sign-in page and whether it is licensed: off
     * Wi-Fi the device is outside; on Wi-Fi the hotspot is probed, then identified by its page.
     */
    private fun followNetwork(network: AndroidNetworkState) {
        // A snapshot of the config, so the whole check uses one config.
        val config = state.appConfig
        // Off Wi-Fi, or with no network at all, the device counts as outside, and no portal
        // sign-in is assumed.
        if (!network.connected || !network.isWifi) {
            state = state.copy(networkPresence = NetworkPresence.Outside, hotspotAlreadyAuthenticated = false)
            return
        }
        // Without a hotspot URL there is nothing to probe, so the presence is set to
        // ConfigMissing.
        if (config == null || config.hotspotUrl.isBlank()) {
            state = state.copy(networkPresence = NetworkPresence.ConfigMissing)
            return
        }
        viewModelScope.launch {
            // Checking is shown while the probe runs.
            state = state.copy(networkPresence = NetworkPresence.Checking)
            // A failed probe becomes null, which reads as outside below.
            val probe = runCatching { hotspotRepository.detectNetwork(config) }.getOrNull()
            // A probe without a portal URL keeps the URL already detected, and
            // alreadyAuthenticated is true only when the probe says so.
            state = state.copy(
                networkPresence = if (probe?.insideNetwork == true) NetworkPresence.Inside else NetworkPresence.Outside,
                detectedHotspotUrl = probe?.portalUrl ?: state.detectedHotspotUrl,
                hotspotAlreadyAuthenticated = probe?.alreadyAuthenticated == true,
            )
            // Only a device inside the hotspot goes on to identify the network.
            if (probe?.insideNetwork != true) return@launch
            // Identification uses the portal and checked URLs from the probe. A failure leaves the
            // license state and network name as they were.
            runCatching { hotspotRepository.identifyNetwork(probe.portalUrl, probe.checkedUrl) }.onSuccess {
                // The API is told which licensed network the device is on.
                if (it.licensed) hotspotRepository.useNetwork(it.network?.networkSlug)
                // An unlicensed answer still sets the detected config; a missing network name
                // keeps the one shown.
                state = state.copy(
                    networkLicenseState = if (it.licensed) NetworkLicenseState.Licensed else NetworkLicenseState.Unlicensed,
                    hotspotDetectedNetworkName = it.network?.networkName ?: state.hotspotDetectedNetworkName,
                    detectedNetworkConfig = it.network,
                )
            }
        }
    }

    /** A service the customer hub opens. */
    fun openService(screen: AuthScreen) = navigate(screen)

    /** Home's prompt to link a card, typed or read from the network's page. */
    fun openLinkPrompt() {
        // The success banner and any error are cleared, so the prompt opens clean.
        state = state.copy(showLinkPrompt = true, showPackageLinkedSuccess = false, error = null)
    }

    fun dismissLinkPrompt() {
        // Dismissing also forgets the captured username and password, so they aren't reused for a
        // typed card.
        state = state.copy(showLinkPrompt = false, capturedHotspotUsername = null, capturedHotspotPassword = null, error = null)
    }

    /** The network's page signed in with [username] and [password]: offer to link that card. */
    fun onPortalCardCaptured(username: String, pageUrl: String?, password: String) {
        // The captured credentials and page URL are held until linkCard or dismissLinkPrompt, and
        // the prompt opens at once.
        state = state.copy(
            capturedHotspotUsername = username, capturedHotspotPassword = password, hotspotPageUrl = pageUrl, showLinkPrompt = true, showPackageLinkedSuccess = false, error = null,
        )
    }

    /**
     * Links the captured card, else the [typed] one, with its alerts at [dataMb] megabytes and
     * [timeHours] hours left (200 MB and 24 hours when left empty), and keeps it on this device
     * for the portal monitor with the thresholds chosen and the password read from the page.
     */
    fun linkCard(typed: String, dataMb: String, timeHours: String) {
        // The captured card, when there is one, wins over anything typed.
        val captured = state.capturedHotspotUsername
        val password = state.capturedHotspotPassword
        // Leading and trailing spaces are trimmed, so " 1234 " links as "1234".
        val username = (captured ?: typed).trim()
        // An empty username stops here with the error, and no request is made.
        if (username.isEmpty()) {
            state = state.copy(error = "اكتب رقم الكرت.")
            return
        }
        // A field that is empty or not numeric falls back to 200 MB; "abc" gives 200.
        val megabytes = dataMb.toLongOrNull() ?: 200L
        // Hours fall back the same way to 24.
        val hours = timeHours.toLongOrNull() ?: 24L
        viewModelScope.launch {
            state = state.copy(isAutoLinkingPackage = true, error = null)
            runCatching {
                // Thresholds go in bytes as a string and in seconds. For example, 200 MB is
                // 200*1024*1024 = 209715200, and 24 hours is 86400. portalHost is the host part of
                // the page URL.
                hotspotRepository.linkCardNow(
                    username, (megabytes * 1024 * 1024).toString(), hours * 3600,
                    networkName = state.hotspotDetectedNetworkName,
                    portalHost = state.hotspotPageUrl?.let { android.net.Uri.parse(it).host },
                    portalUsername = captured,
                )
            }.onSuccess {
                // The server's username is preferred for everything kept on the device.
                val linked = it.card?.username ?: username
                // Unlike the server, the device store gets null thresholds when the fields were
                // empty or not numbers, because it rereads the raw fields instead of the defaults.
                DeviceCardStore.remember(
                    appContext, linked, it.network?.name ?: state.hotspotDetectedNetworkName,
                    dataMb.toLongOrNull()?.let { mb -> mb * 1024 * 1024 }, timeHours.toLongOrNull()?.let { h -> h * 3600 }, password,
                )
                // The network's page signed the card in with a blank password.
                if (captured != null && password == "") DeviceCardStore.markEmptyPasswordOk(appContext, linked)
                // The prompt and captured credentials are cleared, and the success banner and
                // message are shown.
                state = state.copy(
                    isAutoLinkingPackage = false, showLinkPrompt = false, capturedHotspotUsername = null, capturedHotspotPassword = null,
                    showPackageLinkedSuccess = true, showAlreadyLinkedCard = false, successMessage = "تم ربط الكرت ${it.card?.username ?: username}.",
                )
                // Home reloads so the newly linked card shows.
                loadHome()
            }.onFailure {
                // HTTP 409 sets showAlreadyLinkedCard beside the error; other failures clear it.
                state = state.copy(
                    isAutoLinkingPackage = false,
                    showAlreadyLinkedCard = (it as? ApiException)?.statusCode == 409,
                    error = it.toUserFacingError("تعذر ربط الكرت."),
                )
            }
        }
    }

    fun openCardDetails() {
        // The history loads after the screen opens.
        navigate(AuthScreen.CardDetails)
        loadCardHistory()
    }

    fun loadCardHistory() {
        viewModelScope.launch {
            state = state.copy(cardHistoryLoading = true)
            // The history is grouped by network, as unlinkCard expects when it filters it.
            runCatching { hotspotRepository.cardHistory() }
                .onSuccess { state = state.copy(cardHistoryLoading = false, cardHistory = it.networks) }
                .onFailure { state = state.copy(cardHistoryLoading = false, error = it.toUserFacingError("تعذر تحميل سجل الكروت.")) }
        }
    }

    /** Asks the router for the current card's figures now. */
    fun refreshCurrentCard() {
        // Without a current card there is nothing to refresh.
        val id = state.currentCard?.id ?: return
        viewModelScope.launch {
            state = state.copy(cardDetailsRefreshing = true)
            // The router's fresh figures replace the current card in state.
            runCatching { hotspotRepository.refreshCard(id) }
                .onSuccess { state = state.copy(cardDetailsRefreshing = false, currentCard = it) }
                .onFailure { state = state.copy(cardDetailsRefreshing = false, error = it.toUserFacingError("تعذر تحديث الكرت.")) }
        }
    }

    /**
     * Takes a card off the account; the current card goes from Home too, and this device forgets
     * it (its kept card, its raised alerts and the server's rule for it).
     */
    fun unlinkCard(cardId: String) {
        // The username is needed for this device's stores, so it is looked up among the current
        // card and history, then the alert cards. If none has it, only the server unlink happens.
        val username = (listOfNotNull(state.currentCard) + state.cardHistory.flatMap { it.cards }).firstOrNull { it.id == cardId }?.username
            ?: state.alertCards.firstOrNull { it.cardId == cardId }?.username
        viewModelScope.launch {
            // removingCardId lets the card's row show progress.
            state = state.copy(removingCardId = cardId)
            runCatching { hotspotRepository.unlinkCard(cardId) }
                .onSuccess {
                    // The rules are refreshed with force right after the server unlink, so alerts
                    // for the removed card stop.
                    AlertRules.refreshIfDue(appContext, hotspotRepository, force = true)
                    // The device forgets the card and clears its raised alerts under the prefixed
                    // key, for example "device:1234".
                    username?.let { u ->
                        DeviceCardStore.forgetUsername(appContext, u)
                        AlertRules.clearRaised(appContext, DEVICE_CARD_PREFIX + u)
                    }
                    // The card is removed everywhere it is shown. A network left with no cards is
                    // dropped from the history.
                    state = state.copy(
                        removingCardId = null,
                        currentCard = state.currentCard?.takeIf { c -> c.id != cardId },
                        cardHistory = state.cardHistory.map { n -> n.copy(cards = n.cards.filter { c -> c.id != cardId }) }
                            .filter { n -> n.cards.isNotEmpty() },
                        alertCards = state.alertCards.filter { c -> c.cardId != cardId },
                    )
                }
                .onFailure { state = state.copy(removingCardId = null, error = it.toUserFacingError("تعذر فك ربط الكرت.")) }
        }
    }

    /** The cards' and networks' alert rules, with what each card has left. */
    fun loadAlertCards() {
        viewModelScope.launch {
            // The loading flag is turned off on both outcomes.
            state = state.copy(alertCardsLoading = true)
            runCatching { hotspotRepository.alertSettings() }
                .onSuccess { settings ->
                    val known = (listOfNotNull(state.currentCard) + state.cardHistory.flatMap { it.cards }).associateBy { it.id }
                    // Figures come from cards already in state (current and history). A rule whose
                    // card isn't loaded shows no figures.
                    state = state.copy(
                        alertCardsLoading = false,
                        networkAlertRules = settings.networks,
                        alertCards = settings.cards.map { rule ->
                            val card = known[rule.cardId]
                            // A card not loaded counts as active. A data threshold that isn't a
                            // number becomes 0. Thresholds count as chosen unless the rule's
                            // source is "default".
                            AlertCardView(
                                cardId = rule.cardId,
                                username = rule.username ?: card?.username.orEmpty(),
                                networkName = rule.networkName.orEmpty(),
                                usedBytes = card?.usedBytes,
                                remainingBytes = card?.remainingBytes,
                                totalBytes = card?.totalBytes,
                                remainingSeconds = card?.remainingTimeSeconds,
                                active = card == null || card.status == "active",
                                dataThresholdBytes = rule.dataThresholdBytes.toLongOrNull() ?: 0L,
                                timeThresholdSeconds = rule.timeThresholdSeconds,
                                thresholdsChosen = rule.source != "default",
                            )
                        },
                    )
                }
                // Home loads these on its own; a failure keeps the rules shown.
                .onFailure { state = state.copy(alertCardsLoading = false) }
        }
    }

    fun openCardAlertEditor(card: AlertCardView) {
        // The editor opens at once from the list's figures, truncated to whole units: 157286400
        // bytes is 150 MB, and 5400 seconds is 1 hour.
        state = state.copy(
            cardAlertEditor = CardAlertEditor(
                cardId = card.cardId, accountType = "hotspot", username = card.username, networkName = card.networkName,
                dataMb = (card.dataThresholdBytes / (1024 * 1024)).toString(), timeHours = (card.timeThresholdSeconds / 3600).toString(),
            ),
        )
        // The card's own rule, when it has one, brings its channels too.
        viewModelScope.launch {
            // When the card has no own preferences, or the call fails, the editor keeps the list's
            // figures.
            val prefs = runCatching { hotspotRepository.alertPreferences(card.cardId) }.getOrNull()?.alertPreferences ?: return@launch
            // The answer is applied only if the same card's editor is still open and not saving,
            // so a late answer can't overwrite a save or another card.
            val editor = state.cardAlertEditor?.takeIf { it.cardId == card.cardId && !it.saving } ?: return@launch
            // The channels "push" and "whatsapp" turn into the two switches; any other channel is
            // ignored.
            state = state.copy(
                alertPreferences = prefs,
                cardAlertEditor = editor.copy(
                    dataMb = ((prefs.dataThresholdBytes.toLongOrNull() ?: 0L) / (1024 * 1024)).toString(),
                    timeHours = (prefs.timeThresholdSeconds / 3600).toString(),
                    appAlerts = "push" in prefs.channels,
                    whatsappAlerts = "whatsapp" in prefs.channels,
                ),
            )
        }
    }

    fun updateCardAlertEditor(editor: CardAlertEditor) {
        state = state.copy(cardAlertEditor = editor)
    }

    fun dismissCardAlertEditor() {
        state = state.copy(cardAlertEditor = null)
    }

    /** Saves the editor's thresholds and channels for its card, then reads the rules back. */
    fun saveCardAlert() {
        // With no editor open there is nothing to save.
        val editor = state.cardAlertEditor ?: return
        val megabytes = editor.dataMb.toLongOrNull()
        val hours = editor.timeHours.toLongOrNull()
        // Both fields must be whole numbers, so "1.5" or an empty field stops the save with a
        // message.
        if (megabytes == null || hours == null) {
            showError("اكتب حد البيانات بالميجابايت والوقت بالساعات.")
            return
        }
        // Only the ticked channels are sent; with none ticked the list is empty.
        val channels = listOfNotNull("push".takeIf { editor.appAlerts }, "whatsapp".takeIf { editor.whatsappAlerts })
        viewModelScope.launch {
            // The saving flag also blocks openCardAlertEditor's late answer from replacing the
            // form.
            state = state.copy(cardAlertEditor = editor.copy(saving = true))
            runCatching {
                // The server gets bytes as a string and seconds. For example, 300 MB and 12 hours
                // go as "314572800" and 43200.
                hotspotRepository.updateAlertPreferences(editor.cardId, (megabytes * 1024 * 1024).toString(), hours * 3600, channels)
            }.onSuccess {
                // A card kept on this device alerts by these too.
                DeviceCardStore.setThresholdsFor(
                    appContext, editor.username, megabytes * 1024 * 1024, hours * 3600, editor.appAlerts, editor.whatsappAlerts,
                )
                // The editor closes, and the list is read back from the server.
                state = state.copy(cardAlertEditor = null, alertPreferences = it.alertPreferences)
                loadAlertCards()
            }.onFailure {
                // The editor is put back without the saving flag, so the same form can be sent
                // again.
                state = state.copy(cardAlertEditor = editor, error = it.toUserFacingError("تعذر حفظ التنبيه."))
            }
        }
    }

    /** Turns one of a network's alert switches on or off. */
    fun setNetworkAlert(networkId: String, appAlert: Boolean? = null, whatsappAlert: Boolean? = null) {
        viewModelScope.launch {
            runCatching {
                // Only the switch passed is meant to change; the other stays null in the call.
                hotspotRepository.updateNetworkAlertPreferences(networkId, appAlertEnabled = appAlert, whatsappAlertEnabled = whatsappAlert)
            }.onSuccess { result ->
                state = state.copy(networkAlertRules = state.networkAlertRules.map { if (it.networkId == networkId) result.alertPreferences else it })
            }.onFailure { showError(it.toUserFacingError("تعذر حفظ الإعداد.")) }
        }
    }

    fun openNotificationSettings() {
        // Alert rules load after the screen opens.
        navigate(AuthScreen.NotificationSettings)
        loadAlertCards()
    }

    fun openNotifications() {
        // The feed loads after the screen opens.
        navigate(AuthScreen.Notifications)
        loadFeed()
    }

    /** The feed, then marks it seen. */
    fun loadFeed() {
        viewModelScope.launch {
            state = state.copy(notificationsLoading = true)
            runCatching { hotspotRepository.notificationFeed() }
                .onSuccess {
                    // The feed is shown first, and marking it seen then updates the unread count.
                    // A failure to mark leaves the count from the feed.
                    state = state.copy(notificationsLoading = false, feed = it.items, feedUnread = it.unreadCount)
                    runCatching { hotspotRepository.markNotificationFeedSeen() }
                        .onSuccess { seen -> state = state.copy(feedUnread = seen.unreadCount) }
                }
                .onFailure { state = state.copy(notificationsLoading = false, error = it.toUserFacingError("تعذر تحميل الإشعارات.")) }
        }
    }

    /** The bell's count of unread items; a failure keeps the one shown. */
    fun refreshFeedUnread() {
        viewModelScope.launch {
            // Only the count is taken; the feed in state isn't replaced.
            runCatching { hotspotRepository.notificationFeed() }.onSuccess { state = state.copy(feedUnread = it.unreadCount) }
        }
    }

    fun setFeedFilter(filter: FeedFilter) {
        // The filter only changes what the screen shows; nothing is reloaded.
        state = state.copy(feedFilter = filter)
    }

    fun hideFeedItem(id: String) {
        viewModelScope.launch {
            // The item is removed locally only after the server hides it.
            runCatching { hotspotRepository.hideFeedItem(id) }
                .onSuccess { state = state.copy(feed = state.feed.filter { it.id != id }) }
                .onFailure { showError(it.toUserFacingError("تعذر حذف الإشعار.")) }
        }
    }

    fun clearFeed() {
        viewModelScope.launch {
            // The feed and unread count are emptied only after the server clears them.
            runCatching { hotspotRepository.clearFeed() }
                .onSuccess { state = state.copy(feed = emptyList(), feedUnread = 0) }
                .onFailure { showError(it.toUserFacingError("تعذر مسح الإشعارات.")) }
        }
    }

    // Wallet

    /** The wallet's repository, as the wallet screens reach it. */
    val wallet get() = walletRepository

    /** The wallet screen's data: balance, transactions and the customer's top-up requests. */
    fun refreshWallet() {
        // Without a session nothing loads.
        if (state.session == null) return
        viewModelScope.launch {
            state = state.copy(walletLoading = true)
            // The three calls run in turn. Any failure drops all three results and shows one
            // error.
            runCatching { Triple(walletRepository.balance(), walletRepository.transactions(), walletRepository.topupRequests()) }
                .onSuccess { (b, t, r) ->
                    state = state.copy(
                        walletLoading = false, walletBalance = b.wallet,
                        walletTransactions = t.transactions, myTopupRequests = r.topupRequests,
                    )
                }
                .onFailure { state = state.copy(walletLoading = false, error = it.toUserFacingError("تعذر تحميل المحفظة.")) }
        }
    }

    fun openTransfer() = navigate(AuthScreen.Transfer)
    fun openStatement() = navigate(AuthScreen.Statement)

    /** A fresh top-up, nothing typed yet; the screen loads the deposit methods. */
    fun openWalletTopUp() {
        // The form is emptied before the screen opens, so a previous top-up's figures don't show.
        resetTopup()
        navigate(AuthScreen.WalletTopUp)
    }

    private fun resetTopup() {
        // The shared receipt and auto-fill marks go too, so a fresh top-up starts with no receipt.
        state = state.copy(
            selectedPaymentMethod = null, topupAmount = "", topupNote = "", topupDepositorName = "",
            topupReceiptFileName = null, sharedReceipt = null, receiptAutoFilled = emptyList(), topupSuccess = null,
        )
    }

    /** The active deposit methods, with their logos. */
    fun loadPaymentMethods() {
        viewModelScope.launch {
            state = state.copy(paymentMethodsLoading = true)
            runCatching { walletRepository.paymentMethods() }
                .onSuccess {
                    // Switched-off methods are left out of the customer's choices.
                    val methods = it.paymentMethods.filter { m -> m.isActive }
                    state = state.copy(paymentMethodsLoading = false, paymentMethods = methods)
                    // Logos load in the same coroutine after the list is shown; each fetch goes
                    // through the wallet's methodLogo.
                    loadMethodLogos(methods) { path -> walletRepository.methodLogo(path) }
                }
                .onFailure { state = state.copy(paymentMethodsLoading = false, error = it.toUserFacingError("تعذر تحميل طرق الإيداع.")) }
        }
    }

    fun selectPaymentMethod(method: PaymentMethod) {
        state = state.copy(selectedPaymentMethod = method)
    }

    fun setTopupAmount(value: String) {
        // Only digits and dots are kept, so "1,500.50" becomes "1500.50".
        state = state.copy(topupAmount = value.filter { it.isDigit() || it == '.' })
    }

    /**
     * This is the amount field's change handler, and it filters like setTopupAmount.
     */
    fun onTopupAmountChange(value: String) = setTopupAmount(value)

    fun setTopupNote(value: String) {
        state = state.copy(topupNote = value)
    }

    /**
     * This is the note field's change handler.
     */
    fun onTopupNoteChange(value: String) = setTopupNote(value)

    fun setTopupDepositorName(value: String) {
        state = state.copy(topupDepositorName = value)
    }

    /**
     * This is the depositor field's change handler.
     */
    fun onTopupDepositorChange(value: String) = setTopupDepositorName(value)

    fun setTopupReceiptFileName(name: String) {
        // The name stands for the picked receipt until the form is reset.
        state = state.copy(topupReceiptFileName = name)
    }

    /**
     * Reads a receipt on the server and fills the amount and depositor from what it found, where
     * the user hasn't typed them; the names of the fields filled go to receiptAutoFilled.
     */
    fun readReceipt(bytes: ByteArray, fileName: String?, mimeType: String?) {
        viewModelScope.launch {
            // The old auto-fill marks are cleared while the receipt is read.
            state = state.copy(receiptReading = true, receiptAutoFilled = emptyList())
            // A failed read becomes null, and then nothing is filled.
            val preview = runCatching { walletRepository.previewReceipt(bytes, fileName, mimeType) }.getOrNull()
            // The amount is filled only when the field is blank and the receipt gave a non-blank
            // value, so typed input is never replaced.
            val amount = preview?.amount?.takeIf { state.topupAmount.isBlank() && it.isNotBlank() }
            // The depositor's name follows the same rule as the amount.
            val sender = preview?.senderName?.takeIf { state.topupDepositorName.isBlank() && it.isNotBlank() }
            // receiptAutoFilled names each field just filled, "amount" and/or "depositor", so the
            // screen can mark them.
            state = state.copy(
                receiptReading = false,
                topupAmount = amount ?: state.topupAmount,
                topupDepositorName = sender ?: state.topupDepositorName,
                receiptAutoFilled = listOfNotNull(amount?.let { "amount" }, sender?.let { "depositor" }),
            )
        }
    }

    /** Sends the top-up request with its receipt; on success the wallet shows it as pending. */
    fun submitTopup(bytes: ByteArray, fileName: String?, mimeType: String?) {
        // A deposit method must be picked; without one the message shows and nothing is sent.
        val method = state.selectedPaymentMethod ?: return showError("اختر الحساب الذي حوّلت إليه.")
        // A blank amount is refused before upload.
        if (state.topupAmount.isBlank()) return showError("أدخل المبلغ كما هو في السند.")
        viewModelScope.launch {
            state = state.copy(topupSubmitting = true)
            runCatching {
                // The text fields are trimmed, and each call sends a new random UUID with the
                // receipt bytes.
                walletRepository.submitTopupRequest(
                    method.id, state.topupAmount.trim(), state.topupDepositorName.trim(), state.topupNote.trim(),
                    java.util.UUID.randomUUID().toString(), bytes, fileName, mimeType,
                )
            }.onSuccess {
                // The shared receipt is cleared from the store only when this top-up came from it.
                if (state.sharedReceipt != null) SharedReceiptStore.clear(appContext)
                // The form is emptied before the success message is set, because resetTopup
                // doesn't touch successMessage.
                resetTopup()
                state = state.copy(topupSubmitting = false, successMessage = "تم إرسال طلب الشحن، ويُضاف الرصيد بعد مراجعته.")
                // The history is rebuilt as Home (or Login) alone, so back from the wallet skips
                // the finished form.
                backStack.clear()
                backStack.addLast(if (state.session != null) AuthScreen.Home else AuthScreen.Login)
                // The screen is set directly instead of through navigate, so the form isn't pushed
                // onto the history.
                state = state.copy(screen = AuthScreen.Wallet)
                // The wallet reloads so the pending request appears in the list.
                refreshWallet()
            }.onFailure { state = state.copy(topupSubmitting = false, error = it.toUserFacingError("تعذر إرسال طلب الشحن.")) }
        }
    }

    /** The transfer's quote (amount, fee, total and recipient) from the server. */
    suspend fun quote(accountNo: String, amount: Long, note: String): Result<TransferQuote> =
        runCatching { authRepository.transferQuote(accountNo.trim(), amount, note) }

    // Marketplace

    /** The customer's own marketplace from its first stage; the networks page loads them afresh. */
    fun openMarketplace() {
        // A fresh start clears the list, any shown order and posContext, so the customer's own
        // purchases go without payFromAccount and at non-reseller prices.
        state = state.copy(
            marketplaceStage = MarketplaceStage.Networks,
            marketplaceNetworks = emptyList(),
            marketplaceOrder = null,
            posContext = null,
        )
        // The networks load from the screen itself through refreshMarketplaceNetworks.
        navigate(AuthScreen.PurchaseCard)
    }

    fun refreshMarketplaceNetworks() {
        // This launches the first-page load in the ViewModel's scope.
        viewModelScope.launch { loadMarketplaceNetworks() }
    }

    /** The first page of networks for the current search and favourites filter. */
    private suspend fun loadMarketplaceNetworks() {
        // Search and filter are captured, so the answer can be matched to the request that asked
        // for it.
        val search = state.marketplaceSearch
        val favoritesOnly = state.marketplaceFavoritesOnly
        runCatching { marketplaceRepository.networks(search, favoritesOnly) }
            .onSuccess {
                // A search typed or a filter switched meanwhile has its own load.
                if (search == state.marketplaceSearch && favoritesOnly == state.marketplaceFavoritesOnly) {
                    // hasMore decides whether loadMoreMarketplaceNetworks asks for another page.
                    state = state.copy(marketplaceNetworks = it.networks, marketplaceHasMore = it.hasMore)
                }
            }
            .onFailure { showError(it.toUserFacingError("تعذر تحميل الشبكات.")) }
    }

    /** The next page, after the networks shown. */
    suspend fun loadMoreMarketplaceNetworks() {
        // Once the server has said there is no more, no further pages are asked for.
        if (!state.marketplaceHasMore) return
        val shown = state.marketplaceNetworks
        runCatching {
            // The offset is the count shown, so with 20 shown the next page starts at 20.
            marketplaceRepository.networks(state.marketplaceSearch, state.marketplaceFavoritesOnly, shown.size)
        }.onSuccess {
            // The new page is appended to the list captured before the call.
            state = state.copy(marketplaceNetworks = shown + it.networks, marketplaceHasMore = it.hasMore)
        }.onFailure {
            // A failed page stops paging, so scrolling doesn't retry it endlessly.
            state = state.copy(marketplaceHasMore = false)
            showError(it.toUserFacingError("تعذر تحميل الشبكات."))
        }
    }

    fun setMarketplaceSearch(search: String) {
        // Every change of the search starts a load; stale answers are dropped by the check in
        // loadMarketplaceNetworks.
        state = state.copy(marketplaceSearch = search)
        viewModelScope.launch { loadMarketplaceNetworks() }
    }

    fun setMarketplaceFavoritesOnly(favoritesOnly: Boolean) {
        // The old list is cleared, so networks from the other filter don't show while loading.
        state = state.copy(marketplaceFavoritesOnly = favoritesOnly, marketplaceNetworks = emptyList(), marketplaceHasMore = false)
        viewModelScope.launch { loadMarketplaceNetworks() }
    }

    /** Adds or removes the favourite; the server's refusal is shown. */
    fun toggleMarketplaceFavorite(network: MarketplaceNetwork) {
        viewModelScope.launch {
            // Only failures are handled here; they show the message beside the error.
            runCatching { toggleFavorite(network) }.onFailure { showError(it.toUserFacingError("تعذر تحديث المفضلة.")) }
        }
    }

    /** A network's packages, at the shop's price when buying for a point of sale. */
    fun selectMarketplaceNetwork(network: MarketplaceNetwork) {
        // The packages are cleared and the stage moves on, so the old network's packages don't
        // flash.
        state = state.copy(
            selectedMarketplaceNetwork = network,
            marketplacePackages = emptyList(),
            marketplaceStage = MarketplaceStage.Packages,
        )
        viewModelScope.launch {
            // With a point-of-sale context, reseller prices are asked for. The server's copy of
            // the network replaces the one tapped.
            runCatching { marketplaceRepository.packages(network.id, asReseller = state.posContext != null) }
                .onSuccess { state = state.copy(marketplacePackages = it.packages, selectedMarketplaceNetwork = it.network) }
                .onFailure { showError(it.toUserFacingError("تعذر تحميل الباقات.")) }
        }
    }

    fun selectMarketplacePackage(networkPackage: MarketplacePackage) {
        // The quantity resets to 1 for each package picked.
        state = state.copy(
            selectedMarketplacePackage = networkPackage,
            marketplaceQuantity = 1,
            marketplaceStage = MarketplaceStage.Confirmation,
        )
    }

    fun changeMarketplaceQuantity(delta: Int) {
        // Without a package there is no stock to bound the quantity, so nothing changes.
        val available = state.selectedMarketplacePackage?.availableQuantity ?: return
        // The current quantity, the step and the package's available quantity go to
        // MarketplacePurchaseRules.nextQuantity, which gives the new value.
        state = state.copy(marketplaceQuantity = MarketplacePurchaseRules.nextQuantity(state.marketplaceQuantity, delta, available))
    }

    fun setMarketplacePhone(phone: String) {
        state = state.copy(marketplacePhone = phone)
    }

    /** Orders the chosen package and pays for it (the PIN was asked before), then shows the cards. */
    fun purchaseMarketplacePackage() {
        // Without a package there is nothing to buy.
        val networkPackage = state.selectedMarketplacePackage ?: return
        // A package that needs a phone number is refused while the phone field fails the rule.
        MarketplacePurchaseRules.requiredPhoneError(networkPackage.requiresPhoneNumber, state.marketplacePhone)
            ?.let { return showError(it) }
        viewModelScope.launch {
            // isLoading covers both steps, creating the order and paying for it.
            state = state.copy(isLoading = true)
            runCatching {
                // With a point-of-sale context the order is paid from the shop's account.
                val order = marketplaceRepository.createOrder(
                    networkPackage.id,
                    state.marketplaceQuantity,
                    state.marketplacePhone,
                    payFromAccount = state.posContext != null,
                ).order
                // Payment follows only after the order has been created; a failure at either step
                // lands in the same onFailure.
                marketplaceRepository.purchaseOrder(order.id).order
            }.onSuccess {
                // The paid order is shown at the success stage with its cards.
                state = state.copy(isLoading = false, marketplaceOrder = it, marketplaceStage = MarketplaceStage.Success)
                // The balance reloads after every purchase.
                refreshWalletQuietly()
                // A point-of-sale purchase also reloads the shop's account.
                if (state.posContext != null) refreshPosNetwork()
            }.onFailure {
                state = state.copy(isLoading = false)
                showError(it.toUserFacingError("تعذر إتمام الشراء، ولم يُخصم أي مبلغ."))
            }
        }
    }

    /** The user's past orders, newest first. */
    fun openMarketplaceHistory() {
        // The stage switches at once, so the last orders loaded show until the new ones arrive.
        state = state.copy(marketplaceStage = MarketplaceStage.History)
        viewModelScope.launch {
            // A failure leaves the orders as they were and shows the message.
            runCatching { marketplaceRepository.orders() }
                .onSuccess { state = state.copy(marketplaceOrders = it.orders) }
                .onFailure { showError(it.toUserFacingError("تعذر تحميل المشتريات.")) }
        }
    }

    fun openMarketplaceOrder(order: MarketplaceOrder) {
        // An order from the list opens at the success stage without a fetch.
        state = state.copy(marketplaceOrder = order, marketplaceStage = MarketplaceStage.Success)
    }

    /** One stage back; from the networks (or an order opened from elsewhere) back to the screen before. */
    fun marketplaceBack() {
        // Stages unwind one by one: Packages and History go to Networks, and Confirmation goes to
        // Packages.
        val previous = when (state.marketplaceStage) {
            MarketplaceStage.Packages, MarketplaceStage.History -> MarketplaceStage.Networks
            MarketplaceStage.Confirmation -> MarketplaceStage.Packages
            // An order opened from the history goes back to it.
            MarketplaceStage.Success ->
                MarketplaceStage.History.takeIf { state.marketplaceOrders.any { it.id == state.marketplaceOrder?.id } }
            // From Networks there is no earlier stage, so back leaves the screen.
            MarketplaceStage.Networks -> null
        }
        // For example, an order found in the history goes back to History; a success reached by
        // buying gives null, and goBack leaves the marketplace.
        if (previous != null) state = state.copy(marketplaceStage = previous) else goBack()
    }

    // Settings and security

    fun openSettings() = navigate(AuthScreen.Settings)
    /** The signed-in user's name and place, as the profile card shows them. */
    fun loadProfile() {
        // A failed me() leaves the profile as it was and shows nothing.
        viewModelScope.launch { runCatching { authRepository.me() }.onSuccess(::showProfile) }
    }

    private fun showProfile(user: com.velvinor.hotspot.data.model.UserSummary) {
        // The session's user is replaced too, so other screens see the new name.
        state = state.copy(
            profileFullName = user.fullName.orEmpty(),
            profileGovernorateName = user.governorateName.orEmpty(),
            profileDistrictName = user.districtName.orEmpty(),
            session = state.session?.copy(user = user),
        )
    }

    /** Saves the name, and the place when a governorate was picked; null fields stay as they are. */
    fun saveProfile(fullName: String, governorateId: String?, districtId: String?) {
        // isLoading is cleared on both outcomes.
        viewModelScope.launch {
            state = state.copy(isLoading = true)
            // A blank name is sent as null, and the name stays as it was.
            runCatching { authRepository.updateProfile(fullName.takeIf { it.isNotBlank() }, governorateId, districtId) }
                .onSuccess {
                    state = state.copy(isLoading = false)
                    // The server's answer fills the profile fields.
                    showProfile(it)
                    showSuccess("تم حفظ بياناتك.")
                }
                .onFailure { state = state.copy(isLoading = false, error = it.toUserFacingError("تعذر حفظ البيانات.")) }
        }
    }

    /** Deletes the account for good and returns to Login; a failure is shown and nothing changes. */
    suspend fun deleteAccount() {
        // As a suspend function this runs in the caller's coroutine, which waits for the outcome.
        runCatching { authRepository.deleteAccount() }
            .onSuccess {
                // As with logout, top-up alerts stop for this device.
                TopupAlertSettings.setAdmin(appContext, false)
                AdminTopupAlertService.sync(appContext)
                backStack.clear()
                // State starts fresh at Login with only the config kept, and a success message.
                state = AuthUiState(screen = AuthScreen.Login, appConfig = state.appConfig, successMessage = "تم حذف حسابك.")
            }
            .onFailure { showError(it.toUserFacingError("تعذر حذف الحساب.")) }
    }

    // Network owner onboarding

    fun openOwnerWelcome() = navigate(AuthScreen.OwnerWelcome)
    /**
     * The owner's registration form is pushed onto the history.
     */
    fun openNetworkOwnerRegister() = navigate(AuthScreen.NetworkOwnerRegister)

    /** The owner's own sign-in, which offers the phone's networks. */
    fun openLogin() = navigate(AuthScreen.NetworkOwnerLogin)

    /** Onboarding step 3: linking the main router. */
    fun openMikrotikIntro() {
        // The history is cleared, so back can't return to the registration steps.
        backStack.clear()
        state = state.copy(screen = AuthScreen.MikrotikIntro)
    }

    /** Sends the owner's sign-up code (the network waits on it), then the same code screen as an account's. */
    fun registerNetworkOwner(phone: String, fullName: String, networkName: String, networkNameEn: String, portalHost: String) {
        // isLoading covers the whole start of the owner's registration.
        viewModelScope.launch {
            state = state.copy(isLoading = true, error = null, notice = null)
            // The screen at the start is captured before the call, which may move the screen on.
            val from = state.screen
            runCatching { startNetworkOwnerRegistration(phone, fullName, networkName, networkNameEn, portalHost) }
                .onSuccess {
                    // The form's screen is pushed onto the history, so back returns to it.
                    backStack.addLast(from)
                    // The notice shows state.infoMessage as it stands after the call.
                    state = state.copy(isLoading = false, notice = state.infoMessage)
                    // The resend countdown runs from whatever resendAfterSeconds is now in state.
                    countDownResend()
                }
                .onFailure { state = state.copy(isLoading = false, error = it.toUserFacingError("تعذر تسجيل الشبكة.")) }
        }
    }

    /** Creates the owner's account on the network that waited for the code, then the payout step. */
    private fun completeNetworkOwnerRegistration(password: String, confirmation: String, fullName: String) {
        // Only the password is checked here; the name may be blank and falls back below.
        AuthInputValidator.passwordError(password, confirmation)?.let { showError(it); return }
        viewModelScope.launch {
            state = state.copy(isLoading = true, error = null)
            runCatching {
                // A blank name falls back to the owner's name from the first step, and the pending
                // network slug is applied.
                authRepository.completeNetworkOwnerRegistration(
                    registrationToken = state.registrationToken,
                    password = password,
                    passwordConfirmation = confirmation,
                    fullName = fullName.ifBlank { state.pendingTrialOwnerFullName },
                    networkSlugOverride = state.pendingTrialNetworkSlug,
                    governorateId = state.selectedGovernorateId.ifBlank { null },
                    districtId = state.selectedDistrictId.ifBlank { null },
                )
            }.onSuccess { session ->
                backStack.clear()
                // The owner lands on the payout step, and the trial flag ends. Unlike customer
                // registration, Home isn't loaded.
                state = state.copy(
                    isLoading = false,
                    session = session,
                    hasStoredSession = true,
                    registrationToken = "",
                    pendingTrialRegistration = false,
                    pendingVaultSave = VaultSave(state.phone, password),
                    phone = session.user.phone,
                    screen = AuthScreen.OwnerPayout,
                )
            }.onFailure { state = state.copy(isLoading = false, error = it.toUserFacingError("تعذر إنشاء حساب الشبكة.")) }
        }
    }

    /** What the router's hotspot was found to be, shown while linking. */
    fun setDetectedPortal(value: String) {
        // This holds the text shown while linking the router.
        state = state.copy(detectedPortal = value)
    }

    /** Back to the router's address and account after a failed step. */
    fun resetRouterSetup() {
        // The steps and done flag are cleared, so the next installRouter starts from a fresh plan.
        state = state.copy(routerSetupSteps = emptyList(), routerSetupDone = false, detectedPortal = "", error = null)
    }

    /**
     * Links the router at [host]:[port] over its API, one [RouterSetupStep] at a time: sign in, read
     * its services, find its hotspot, get the script from the server, run it, check what it did, then
     * wait for the tunnel. A failed step is marked and its error shown; the rest stay pending.
     */
    fun installRouter(host: String, port: Int, username: String, password: String) {
        // Without a token linking can't start, and the steps stay as they were.
        val token = accessToken ?: return
        viewModelScope.launch {
            // A fresh plan of steps replaces any earlier run, with every file field and message
            // cleared.
            state = state.copy(
                installingRouter = true, routerSetupDone = false, routerSetupSteps = RouterSetupStep.plan(),
                routerSetupFile = null, routerSetupFileUrl = "", detectedPortal = "", error = null, notice = null,
            )
            // Host and username are trimmed; the password goes exactly as typed.
            val connection = RouterOsConnection(host.trim(), port, username.trim(), password)
            // current follows the step running, so a failure marks the right one.
            var current = RouterSetupStepKey.Connect
            // mark sets one step's status and leaves the others as they are.
            fun mark(key: RouterSetupStepKey, status: RouterSetupStatus) {
                state = state.copy(routerSetupSteps = state.routerSetupSteps.map { if (it.key == key) it.copy(status = status) else it })
            }
            // Each step records itself as current and shows Running. It becomes Done only when its
            // block returns, and a throw leaves it for onFailure to mark Failed.
            suspend fun <T> step(key: RouterSetupStepKey, block: suspend () -> T): T {
                current = key
                mark(key, RouterSetupStatus.Running)
                return block().also { mark(key, RouterSetupStatus.Done) }
            }
            runCatching {
                // Connecting and signing in form one step, so either failure reads as a Connect
                // failure.
                step(RouterSetupStepKey.Connect) { connection.connect(); connection.login() }
                // The service rows are read once; FTP is switched on when its row shows it
                // disabled.
                val services = step(RouterSetupStepKey.Services) {
                    val rows = connection.command("/ip/service/print").rows
                    if (rows.any { it["name"] == "ftp" && it["disabled"] == "true" }) {
                        connection.command("/ip/service/enable", mapOf("numbers" to "ftp"))
                    }
                    // The rows returned are the ones read before FTP was enabled; they give the
                    // API and FTP ports below.
                    rows
                }
                // These holders let detectMikroTikPortal fill several results at once. The two
                // URLs start as "" and the rest as null.
                val serverName = Ref.ObjectRef<String?>()
                val authSystem = Ref.ObjectRef<String?>()
                val portalUrl = Ref.ObjectRef<String>().apply { element = "" }
                val portalIp = Ref.ObjectRef<String>().apply { element = "" }
                val loginPage = Ref.ObjectRef<String?>()
                step(RouterSetupStepKey.Portal) {
                    detectMikroTikPortal(serverName, authSystem, portalUrl, portalIp, this@AuthViewModel, loginPage, connection)
                }
                // The API port comes from the router's services (null without an api row), the
                // port is the one connected on, and FTP falls back to 21 without a port.
                val link = step(RouterSetupStepKey.Prepare) {
                    linkRouter(
                        token,
                        services.firstOrNull { it["name"] == "api" }?.get("port")?.toIntOrNull(),
                        port,
                        services.firstOrNull { it["name"] == "ftp" }?.get("port")?.toIntOrNull() ?: 21,
                        loginPage.element, serverName.element, portalUrl.element, portalIp.element, authSystem.element,
                    )
                }
                // The link just prepared is the script run on the router.
                step(RouterSetupStepKey.Install) { runLinkScript(connection, link) }
                // The check uses the auth system found in the portal step.
                step(RouterSetupStepKey.Verify) { checkMikroTikSettings(connection, authSystem.element, link) }
                // finishRouter ends the Tunnel step, and its answer decides the two marks below.
                val finish = step(RouterSetupStepKey.Tunnel) { finishRouter(token) }
                // A file that wasn't written shows as Warned, not Failed, and setup still counts
                // as done.
                mark(RouterSetupStepKey.Fingerprint, if (finish.fileWritten) RouterSetupStatus.Done else RouterSetupStatus.Warned)
                // RADIUS trouble is also only a warning; its text reaches the notice.
                mark(RouterSetupStepKey.Radius, if (finish.radiusOk) RouterSetupStatus.Done else RouterSetupStatus.Warned)
                // finish is the value the success branch reads.
                finish
            }.onSuccess { finish ->
                state = state.copy(
                    installingRouter = false,
                    routerSetupDone = true,
                    routerCount = state.routerCount + 1,
                    routerSetupFile = finish.fileContents.takeUnless { finish.fileWritten },
                    routerSetupFileUrl = finish.fileUrl.orEmpty(),
                    notice = finish.radiusProblem,
                )
            }.onFailure { e ->
                mark(current, RouterSetupStatus.Failed)
                // RouterOsException during Connect means the router refused the login; during a
                // later step it means the router refused a command, quoted. An IOException names
                // the host and port tried.
                val message = when (e) {
                    is ApiException -> e.message.ifBlank { "تعذر ربط الراوتر." }
                    is RouterOsException -> if (current == RouterSetupStepKey.Connect) "الراوتر رفض الدخول: تأكد من اسم المستخدم وكلمة المرور."
                    else "الراوتر رفض الأمر: ${e.message}"
                    is IOException -> "تعذر الوصول للراوتر على ${host.trim()}:$port. تأكد من العنوان والبورت."
                    else -> e.message ?: "تعذر ربط الراوتر."
                }
                // The error is set, and installingRouter ends.
                state = state.copy(installingRouter = false, error = message)
            }
            // The connection closes after either outcome, and a failure to close is ignored.
            runCatching { connection.close() }
        }
    }

    /** The owner's sign-in: the phone's networks; one signs straight in, several offer the picker. */
    fun loginNetworkOwner(phone: String, password: String) {
        // An invalid phone shows the validator's message and isn't sent.
        AuthInputValidator.phoneError(phone)?.let { showError(it); return }
        val normalized = AuthInputValidator.normalizePhoneInput(phone)
        viewModelScope.launch {
            state = state.copy(isLoading = true, error = null, notice = null)
            // The phone and password list the networks the owner may enter.
            runCatching { authRepository.listOwnerNetworks(normalized, password).networks }
                .onSuccess { networks ->
                    state = state.copy(isLoading = false, ownerNetworkOptions = networks, pendingOwnerPhone = normalized, pendingOwnerPassword = password)
                    // Exactly one network signs in at once; none or several go to the picker.
                    if (networks.size == 1) pickOwnerNetwork(networks.first().networkSlug) else navigate(AuthScreen.OwnerNetworkPicker)
                }
                .onFailure { state = state.copy(isLoading = false, error = it.toUserFacingError("تعذر تسجيل الدخول.")) }
        }
    }

    /** Signs the owner in to the picked network, then its dashboard. */
    fun pickOwnerNetwork(slug: String) {
        // Without the kept credentials the pick can't sign in, so it does nothing.
        val phone = state.pendingOwnerPhone ?: return
        val password = state.pendingOwnerPassword ?: return
        viewModelScope.launch {
            state = state.copy(isLoading = true, error = null)
            // The session returned is scoped to the slug picked.
            runCatching { authRepository.loginToNetwork(phone, password, slug) }
                .onSuccess { session ->
                    backStack.clear()
                    // The kept credentials are cleared once used. The vault save gets them, and
                    // the dashboard becomes the root.
                    state = state.copy(
                        isLoading = false, session = session, hasStoredSession = true, phone = session.user.phone,
                        pendingOwnerPhone = null, pendingOwnerPassword = null, pendingVaultSave = VaultSave(phone, password),
                        screen = AuthScreen.NetworkDashboard,
                    )
                }
                .onFailure { state = state.copy(isLoading = false, error = it.toUserFacingError("تعذر تسجيل الدخول.")) }
        }
    }

    /** The console's «شبكاتي»: the owner's networks, to switch to another. */
    fun leaveNetworkDashboard() = openNetworkManagement()

    /** The owner's networks, for managing and switching between them. */
    fun openNetworkManagement() {
        // The screen opens even without a token; only the list is skipped.
        navigate(AuthScreen.NetworkManagement)
        val token = accessToken ?: return
        viewModelScope.launch {
            // On success the owner's networks replace the options; a failure only shows its
            // message.
            runCatching { authRepository.myOwnerNetworks(token).networks }
                .onSuccess { state = state.copy(ownerNetworkOptions = it) }
                .onFailure { showError(it.toUserFacingError("تعذر تحميل شبكاتك.")) }
        }
    }

    /** Makes [slug] the active network (new tokens scoped to it), then its dashboard. */
    fun switchOwnerNetwork(slug: String) {
        // Without a token there is no session to switch from.
        val token = accessToken ?: return
        // Switching to the network already active does nothing.
        if (slug == state.session?.networkSlug) return
        viewModelScope.launch {
            state = state.copy(isLoading = true, error = null)
            runCatching { authRepository.switchOwnerNetwork(token, slug) }
                .onSuccess { session ->
                    backStack.clear()
                    // The new session replaces the old one, and the history is cleared at the
                    // dashboard.
                    state = state.copy(isLoading = false, session = session, screen = AuthScreen.NetworkDashboard)
                }
                .onFailure { state = state.copy(isLoading = false, error = it.toUserFacingError("تعذر التبديل للشبكة.")) }
        }
    }

    // Owner console
    fun selectOwnerTab(tab: com.velvinor.hotspot.ui.screens.owner.OwnerTab) {
        // This only switches the console's tab; no data loads here.
        state = state.copy(ownerTab = tab)
    }

    /** The dashboard's figures: packages, cards in stock and sold, paid orders and sales. */
    fun loadOwnerDashboard() {
        // Without a token the dashboard isn't asked for.
        val token = accessToken ?: return
        viewModelScope.launch {
            runCatching { authRepository.dashboard(token) }
                .onSuccess { state = state.copy(adminDashboard = it) }
                .onFailure { showError(it.toUserFacingError("تعذر تحميل لوحة الشبكة.")) }
        }
    }

    fun openNetworkDashboard() {
        // The dashboard is a root, so the history is cleared.
        backStack.clear()
        state = state.copy(screen = AuthScreen.NetworkDashboard)
    }

    /** «شبكاتي»: the owner's networks, to switch to another. */
    fun openNetworkRouterScreen() = navigate(AuthScreen.NetworkRouter)
    /**
     * The location screen is pushed; loadNetworkLocation fills it.
     */
    fun openNetworkLocationScreen() = navigate(AuthScreen.NetworkLocation)

    fun openCardUsageBoard() {
        // The board opens even without a token; the list is then skipped.
        navigate(AuthScreen.CardUsageBoard)
        val token = accessToken ?: return
        viewModelScope.launch {
            // Any open detail and old error are cleared while the list reloads.
            state = state.copy(cardUsageLoading = true, cardUsageError = "", cardUsageDetail = null)
            runCatching { authRepository.cardUsageList(token) }
                .onSuccess { state = state.copy(cardUsageLoading = false, cardUsageCards = it.cards) }
                .onFailure { state = state.copy(cardUsageLoading = false, cardUsageError = it.toUserFacingError("تعذر تحميل استهلاك الكروت.")) }
        }
    }

    /**
     * As a suspend function it lets callers wait for the reload before closing their form.
     */
    suspend fun loadAdminPackages() {
        val token = accessToken ?: return
        state = state.copy(adminPackagesLoading = true)
        runCatching { authRepository.listNetworkAdminPackages(token) }
            .onSuccess { state = state.copy(adminPackagesLoading = false, adminPackages = it.packages) }
            .onFailure { state = state.copy(adminPackagesLoading = false, error = it.toUserFacingError("تعذر تحميل الباقات.")) }
    }

    /** A new package of [dataGb] GB for [days] days at [price]; [onDone] closes the form once it is made. */
    fun createNetworkPackage(name: String, dataGb: String, days: String, price: String, onDone: () -> Unit) {
        // Without a token nothing is sent and onDone isn't called.
        val token = accessToken ?: return
        // packageForm has already shown the message when it returns null.
        val (data, validity, sale) = packageForm(name, dataGb, days, price) ?: return
        viewModelScope.launch {
            runCatching {
                // The size always goes in GB and the validity in days, with username_password
                // credentials.
                authRepository.createNetworkPackage(token, name.trim(), data, "GB", validity, "DAY", sale, "username_password")
            }.onSuccess {
                // The list reloads before onDone, so the closed form reveals the new package.
                loadAdminPackages()
                onDone()
                showSuccess("أُضيفت ${it.packageData.name}.")
            }.onFailure { showError(it.toUserFacingError("تعذر إضافة الباقة.")) }
        }
    }

    /**
     * The current card-generation coroutine, kept so that closeCardGeneration can cancel it.
     */
    private var cardGenerationJob: Job? = null

    /** Generating cards for [pkg]: the router's User Manager is read first (its profiles). */
    fun openCardGeneration(pkg: MarketplacePackage) {
        // Without a token nothing is read.
        val token = accessToken ?: return
        // The loading card shows at once while the User Manager snapshot is read.
        state = state.copy(cardGeneration = CardGenerationState.Loading(pkg, "جاري قراءة يوزر منجر…"))
        // The job is kept, so closing cancels the read.
        cardGenerationJob = viewModelScope.launch {
            runCatching { authRepository.loadUserManagerSnapshot(token) }
                .onSuccess { state = state.copy(cardGeneration = CardGenerationState.Form(pkg, it)) }
                .onFailure { state = state.copy(cardGeneration = null, error = it.toUserFacingError("تعذر قراءة الراوتر.")) }
        }
    }

    /** Starts the job that makes [count] cards under [profile], and follows it until it ends. */
    fun generateCards(count: Int, profile: String) {
        // Generation starts only from the form state; any other stage does nothing.
        val form = state.cardGeneration as? CardGenerationState.Form ?: return
        val token = accessToken ?: return
        val pkg = form.targetPackage
        // The count must be 1 to 1000; 0 or 1500 puts the message on the form.
        if (count !in 1..1000) {
            state = state.copy(cardGeneration = form.copy(error = "عدد الكروت من 1 إلى 1000."))
            return
        }
        cardGenerationJob = viewModelScope.launch {
            // The sheet moves to loading in the generate phase.
            state = state.copy(cardGeneration = CardGenerationState.Loading(pkg, "جاري توليد الكروت…", phase = "generate"))
            runCatching {
                // The package's profile is saved first when a different one was picked.
                if (pkg.userManagerProfile != profile) authRepository.setPackageProfile(pkg.id, profile)
                val withPassword = pkg.credentialType == "username_password"
                // The argument after 6 is 4 for packages using username_password and 0 for others.
                val start = authRepository.startCardGenerateJob(token, pkg.credentialType, profile, null, count, 6, if (withPassword) 4 else 0, "")
                // The generation job is followed until it ends.
                followCardJob(token, pkg, start.jobId)
            }.onSuccess {
                // The result is shown, and the packages reload with their new stock.
                state = state.copy(cardGeneration = CardGenerationState.Done(pkg, it))
                loadAdminPackages()
            }.onFailure {
                // Cancellation is passed on, so closing the sheet isn't reported as a failure.
                if (it is kotlinx.coroutines.CancellationException) throw it
                // The form comes back with the error, so the user can try again.
                state = state.copy(cardGeneration = form.copy(error = it.toUserFacingError("تعذر توليد الكروت.")))
            }
        }
    }

    /**
     * This polls the job once a second until it ends and returns its result.
     */
    private suspend fun followCardJob(token: String, pkg: MarketplacePackage, jobId: String): com.velvinor.hotspot.data.model.GenerateCardsResult {
        while (true) {
            // The job's state is fetched fresh on each pass.
            val job = authRepository.cardJob(token, jobId)
            when (job.status) {
                "done" -> return com.google.gson.Gson().fromJson(job.result, com.velvinor.hotspot.data.model.GenerateCardsResult::class.java)
                "failed", "cancelled" -> throw ApiException(0, job.code, job.error ?: "توقف التوليد.")
            }
            // The cancelling flag is carried over, so the button stays in its cancelling state
            // between polls.
            val loading = state.cardGeneration as? CardGenerationState.Loading
            state = state.copy(cardGeneration = CardGenerationState.Loading(
                pkg, "جاري توليد الكروت…", job.percent, "${job.done ?: 0} / ${job.total ?: 0}", jobId, "generate", loading?.cancelling == true,
            ))
            // One second passes between polls; cancelling the coroutine ends the loop here.
            delay(1000)
        }
    }

    fun cancelCardGeneration() {
        // Cancelling applies only while loading.
        val loading = state.cardGeneration as? CardGenerationState.Loading ?: return
        val token = accessToken ?: return
        // Before the job has an id there is nothing to cancel on the server, so the sheet just
        // closes.
        val jobId = loading.jobId ?: return closeCardGeneration()
        // The cancelling flag shows at once; polling ends when the job reports "cancelled".
        state = state.copy(cardGeneration = loading.copy(cancelling = true))
        // A failed cancel request is ignored, and polling goes on.
        viewModelScope.launch { runCatching { authRepository.cancelCardJob(token, jobId) } }
    }

    fun closeCardGeneration() {
        // The running coroutine is cancelled before the sheet clears, so no late update reopens
        // it.
        cardGenerationJob?.cancel()
        state = state.copy(cardGeneration = null)
    }

    /** Importing cards into [pkg]: a file is picked next, and the app shell parses it. */
    fun openCardImport(pkg: MarketplacePackage) {
        // Any earlier parse and error are cleared for this package.
        state = state.copy(importTargetPackage = pkg, importParsedCards = emptyList(), importParsedCount = null, importPickError = null)
    }

    fun closeCardImport() {
        // Closing clears the target package and everything parsed.
        state = state.copy(importTargetPackage = null, importParsedCards = emptyList(), importParsedCount = null, importPickError = null)
    }

    /** Sends the parsed cards into the target package's stock. */
    fun confirmCardImport() {
        // Without a target package there is nowhere to import.
        val pkg = state.importTargetPackage ?: return
        val token = accessToken ?: return
        // A card with no password is sent with "".
        val cards = state.importParsedCards.map { it.first to it.second.orEmpty() }
        // Nothing parsed means nothing is sent.
        if (cards.isEmpty()) return
        viewModelScope.launch {
            runCatching { authRepository.importCards(token, pkg.id, cards) }
                .onSuccess {
                    closeCardImport()
                    loadAdminPackages()
                    // The message counts the cards created and adds the ones skipped when there
                    // were any.
                    showSuccess("أُضيف ${it.created} كرت إلى ${pkg.name}" + if (it.skipped > 0) "، وتُرك ${it.skipped} موجود من قبل." else ".")
                }
                .onFailure { state = state.copy(importPickError = it.toUserFacingError("تعذر استيراد الكروت.")) }
        }
    }

    // Platform admin

    /** The console's 2FA status; once this session passed it, the open tab loads. */
    fun loadPlatform2fa() {
        viewModelScope.launch {
            runCatching { platformAdminRepository.twoFactorStatus() }
                .onSuccess {
                    // The status and any gate error are replaced with the server's answer.
                    state = state.copy(platform2fa = it, platform2faError = null)
                    // A session already verified passes the gate straight away.
                    if (it.verified) passedPlatform2fa()
                }
                .onFailure { state = state.copy(platform2faError = it.toUserFacingError("تعذر فتح لوحة المنصة.")) }
        }
    }

    /** A link that skips the console (the top-up board, a request) waits here while the 2FA gate is passed. */
    private var afterPlatform2fa: (() -> Unit)? = null

    /** Runs [open] once this session passed the console's 2FA gate; until then the gate stands in its place. */
    private fun behindPlatform2fa(open: () -> Unit) {
        // Once verified, the action runs at once and nothing is held.
        if (state.platform2fa.verified) return open()
        // Only the newest link waits; an earlier one is replaced.
        afterPlatform2fa = open
        // The gate is the PlatformAdmin screen, pushed onto the history.
        navigate(AuthScreen.PlatformAdmin)
    }

    /** The gate passed: a link waiting behind it opens in the gate's place, else the console's tab loads. */
    private fun passedPlatform2fa() {
        // With nothing waiting, the open tab loads.
        val open = afterPlatform2fa ?: return selectPlatformTab(state.platformTab)
        afterPlatform2fa = null
        // The gate is popped first, so opening the link pushes the screen before the gate. For
        // example, going back from the top-up board returns to Home instead of to the gate.
        goBack()
        open()
    }

    /** Enrolment, first step: the password brings the TOTP key to add to an authenticator app. */
    fun startPlatform2faSetup(password: String) {
        // platform2faBusy holds the form while the key is fetched.
        viewModelScope.launch {
            state = state.copy(platform2faBusy = true, platform2faError = null)
            // The setup answer holds the key the screen shows.
            runCatching { platformAdminRepository.twoFactorSetup(password) }
                .onSuccess { state = state.copy(platform2faBusy = false, platform2faSetup = it) }
                .onFailure { state = state.copy(platform2faBusy = false, platform2faError = it.toUserFacingError("تعذر بدء الربط.")) }
        }
    }

    /** Confirms the enrolment with its first code, or opens the console with a code. */
    fun submitPlatform2faCode(code: String) {
        // Only the length is checked here; the server judges the code itself.
        if (code.length != 6) {
            state = state.copy(platform2faError = "اكتب الرمز المكوّن من 6 أرقام.")
            return
        }
        viewModelScope.launch {
            state = state.copy(platform2faBusy = true, platform2faError = null)
            runCatching {
                // Once 2FA is enabled, a code verifies this session; before that, the first code
                // enables it.
                if (state.platform2fa.enabled) platformAdminRepository.twoFactorVerify(code)
                else platformAdminRepository.twoFactorEnable(code)
            }.onSuccess {
                // The setup data is cleared, since enrolment is complete.
                state = state.copy(platform2faBusy = false, platform2fa = it, platform2faSetup = null)
                // Passing the gate opens the waiting link or loads the tab.
                passedPlatform2fa()
            }.onFailure { state = state.copy(platform2faBusy = false, platform2faError = it.toUserFacingError("رمز التحقق غير صحيح.")) }
        }
    }

    /** Shows [tab] and loads what it lists. */
    fun selectPlatformTab(tab: PlatformAdminTab) {
        // Messages from the previous tab are cleared.
        state = state.copy(platformTab = tab, error = null, notice = null)
        // Only Networks, Users and Orders load here; other tabs load from their own screens.
        when (tab) {
            PlatformAdminTab.Networks -> loadPlatformNetworks()
            PlatformAdminTab.Users -> loadPlatformUsers(state.platformUserQuery)
            PlatformAdminTab.Orders -> loadPlatformOrders()
            else -> Unit
        }
    }

    fun loadPlatformNetworks() {
        viewModelScope.launch {
            // platformLoading is shared by the console's lists and actions.
            state = state.copy(platformLoading = true)
            runCatching { platformAdminRepository.networks() }
                .onSuccess { state = state.copy(platformLoading = false, platformNetworks = it.networks) }
                .onFailure { state = state.copy(platformLoading = false, error = it.toUserFacingError("تعذر تحميل الشبكات.")) }
        }
    }

    /**
     * The query is stored first, so a late answer can be matched to it.
     */
    fun loadPlatformUsers(query: String) {
        state = state.copy(platformUserQuery = query)
        viewModelScope.launch {
            // A blank governorate filter is sent as null.
            runCatching { platformAdminRepository.users(query, governorateId = state.platformGovernorateId.ifBlank { null }) }
                .onSuccess { if (state.platformUserQuery == query) state = state.copy(platformUsers = it.users) }
                .onFailure { state = state.copy(error = it.toUserFacingError("تعذر تحميل المستخدمين.")) }
        }
    }

    /** Creates an account; [owner] lets it create networks. */
    fun createPlatformUser(phone: String, password: String, name: String, owner: Boolean) {
        // The loading flag and the messages reset for the action.
        viewModelScope.launch {
            state = state.copy(platformLoading = true, error = null, notice = null)
            // owner true creates a NETWORK_ADMIN, and false a CUSTOMER.
            runCatching { platformAdminRepository.createUser(phone, password, name, if (owner) "NETWORK_ADMIN" else "CUSTOMER") }
                .onSuccess {
                    state = state.copy(platformLoading = false, notice = "أُنشئ الحساب $phone.")
                    // The list reloads with the current query.
                    loadPlatformUsers(state.platformUserQuery)
                }
                .onFailure { state = state.copy(platformLoading = false, error = it.toUserFacingError("تعذر إنشاء الحساب.")) }
        }
    }

    fun createPlatformNetwork(name: String, phone: String, password: String, owner: String, portal: String) {
        viewModelScope.launch {
            state = state.copy(platformLoading = true, error = null, notice = null)
            // The arguments go in the repository's order.
            runCatching { platformAdminRepository.createNetwork(name, phone, password, owner, portal) }
                .onSuccess {
                    state = state.copy(platformLoading = false, notice = "أُنشئت شبكة $name.")
                    // The networks list reloads, so the new network appears.
                    loadPlatformNetworks()
                }
                .onFailure { state = state.copy(platformLoading = false, error = it.toUserFacingError("تعذر إنشاء الشبكة.")) }
        }
    }

    /** Suspends or reactivates [network]; its row is busy meanwhile. */
    fun setNetworkSuspended(network: PlatformNetwork, suspended: Boolean) {
        viewModelScope.launch {
            // networkStatusBusyId marks the row being changed.
            state = state.copy(networkStatusBusyId = network.id)
            setPlatformNetworkStatus(suspended, network)
            // After the call, the notice shows infoMessage when set and otherwise keeps the old
            // notice.
            state = state.copy(networkStatusBusyId = null, notice = state.infoMessage ?: state.notice)
        }
    }

    /** Opens the deletion dialog for [network] with what deleting it removes. */
    fun openNetworkDeletion(network: PlatformNetwork) {
        // The dialog opens while the preview of what deletion removes loads.
        state = state.copy(
            networkDeletionTarget = network, networkDeletionPreview = null, networkDeletionLoading = true,
            networkDeletionIntegrationFailed = false,
        )
        viewModelScope.launch {
            // A failed preview closes the dialog and shows the error.
            runCatching { platformAdminRepository.networkDeletionPreview(network.id) }
                .onSuccess { state = state.copy(networkDeletionLoading = false, networkDeletionPreview = it) }
                .onFailure { state = state.copy(networkDeletionLoading = false, networkDeletionTarget = null, error = it.toUserFacingError("تعذر فحص الشبكة.")) }
        }
    }

    fun cancelNetworkDeletion() {
        // This clears the dialog, the preview and the integration failure flag.
        state = state.copy(networkDeletionTarget = null, networkDeletionPreview = null, networkDeletionIntegrationFailed = false)
    }

    /** Fetches the network's cards; the app shell then asks for the file to save them in. */
    fun prepareNetworkCardExport() {
        // Export applies to the network in the deletion dialog.
        val network = state.networkDeletionTarget ?: return
        viewModelScope.launch {
            state = state.copy(networkDeletionBusy = true)
            // The exported cards go to networkCardExport, and the shell then asks for a file.
            runCatching { platformAdminRepository.networkCardExport(network.id) }
                .onSuccess { state = state.copy(networkDeletionBusy = false, networkCardExport = it) }
                .onFailure { state = state.copy(networkDeletionBusy = false, error = it.toUserFacingError("تعذر تصدير الكروت.")) }
        }
    }

    /** Deletes the network once [typed] is its slug; [force] goes past failed integrations. */
    fun confirmNetworkDeletion(typed: String, force: Boolean = false) {
        // Deletion applies to the network in the dialog.
        val network = state.networkDeletionTarget ?: return
        viewModelScope.launch {
            state = state.copy(networkDeletionBusy = true)
            // The typed slug is trimmed before it is sent.
            runCatching { platformAdminRepository.deleteNetwork(network.id, typed.trim(), force) }
                .onSuccess {
                    state = state.copy(networkDeletionBusy = false, notice = "حُذفت ${network.name}.")
                    // The dialog closes and the list reloads.
                    cancelNetworkDeletion()
                    loadPlatformNetworks()
                }
                .onFailure {
                    // An INTEGRATION_FAILED code sets the flag the dialog uses to offer force.
                    state = state.copy(
                        networkDeletionBusy = false,
                        networkDeletionIntegrationFailed = (it as? ApiException)?.code == "INTEGRATION_FAILED",
                        error = it.toUserFacingError("تعذر حذف الشبكة."),
                    )
                }
        }
    }

    // Owner payout account (the console's dialog)
    /** Saves the payout account; a refusal comes back as the server's message, not a throw. */
    suspend fun updatePayoutAccount(bank: String, number: String, name: String): com.velvinor.hotspot.data.model.PayoutSaveResult =
        try {
            // A saved account comes back with no message.
            com.velvinor.hotspot.data.model.PayoutSaveResult(account.setPayoutAccount(bank, number, name), null)
        } catch (e: ApiException) {
            // An ApiException is turned into a result carrying its message; other exceptions still
            // throw.
            com.velvinor.hotspot.data.model.PayoutSaveResult(null, e.message ?: "تعذر الحفظ. حاول مرة ثانية.")
        }

    // Owner console: the inventory screen, the network's location, a package edited or deleted
    /** The inventory report (each package's cards, sold and left) on a screen of its own. */
    fun openNetworkInventory() {
        // The screen opens even without a token; the report then doesn't load.
        navigate(AuthScreen.NetworkInventory)
        val token = accessToken ?: return
        viewModelScope.launch {
            state = state.copy(inventoryLoading = true)
            // The report replaces inventory in state.
            runCatching { authRepository.networkInventory(token) }
                .onSuccess { state = state.copy(inventoryLoading = false, inventory = it) }
                .onFailure { state = state.copy(inventoryLoading = false, error = it.toUserFacingError("تعذر تحميل المخزون.")) }
        }
    }

    /** The network's saved location, shown and made the pickers' choice. */
    fun loadNetworkLocation() {
        // Governorates are loaded for the pickers, once.
        loadGovernorates()
        viewModelScope.launch {
            // The saved location replaces the picks, which are cleared first.
            runCatching { authRepository.networkLocation() }
                .onSuccess { loc ->
                    state = state.copy(
                        networkGovernorateName = loc.governorateName.orEmpty(),
                        networkDistrictName = loc.districtName.orEmpty(),
                        coverageAreas = loc.coverageAreas,
                        selectedGovernorateId = "", selectedGovernorateName = "", selectedDistrictId = "", selectedDistrictName = "",
                    )
                    // selectGovernorate loads that governorate's districts and clears the
                    // district, so the district has to be set after it.
                    loc.governorateId?.let { selectGovernorate(it, loc.governorateName.orEmpty()) }
                    // The saved district is picked after its governorate.
                    loc.districtId?.let { selectDistrict(it, loc.districtName.orEmpty()) }
                }
                .onFailure { showError(it.toUserFacingError("تعذر تحميل موقع الشبكة.")) }
        }
    }

    /** Saves the picked governorate and district with [coverageAreas]. */
    fun saveNetworkLocation(coverageAreas: List<String>) {
        viewModelScope.launch {
            runCatching {
                // An unpicked governorate or district is sent as null.
                authRepository.setNetworkLocation(state.selectedGovernorateId.ifBlank { null }, state.selectedDistrictId.ifBlank { null }, coverageAreas)
            }.onSuccess { loc ->
                state = state.copy(networkGovernorateName = loc.governorateName.orEmpty(), networkDistrictName = loc.districtName.orEmpty(), coverageAreas = loc.coverageAreas)
                showSuccess("تم حفظ موقع الشبكة.")
            }.onFailure { showError(it.toUserFacingError("تعذر حفظ موقع الشبكة.")) }
        }
    }

    /** A package form's size, days and price as numbers; null, with the form's rule shown, when one is missing. */
    private fun packageForm(name: String, dataGb: String, days: String, price: String): Triple<Double, Int, Double>? {
        // Size and price may have decimals; days must be whole.
        val data = dataGb.trim().toDoubleOrNull()
        val validity = days.trim().toIntOrNull()
        val sale = price.trim().toDoubleOrNull()
        // A blank name or a field that isn't a number gives the one message. For example, days
        // "7.5" fails.
        if (name.isBlank() || data == null || validity == null || sale == null) {
            showError("اكتب اسم الباقة وحجمها ومدتها وسعرها.")
            return null
        }
        // For example, "1.5", "30" and "2000" give (1.5, 30, 2000.0).
        return Triple(data, validity, sale)
    }

    /** Saves [pkg]'s name, size in GB, days and price; [onDone] closes the form once it is saved. */
    fun updateNetworkPackage(pkg: MarketplacePackage, name: String, dataGb: String, days: String, price: String, onDone: () -> Unit) {
        // Without a token nothing is saved and onDone isn't called.
        val token = accessToken ?: return
        // A field that fails the form's rule stops here with its message already shown.
        val (data, validity, sale) = packageForm(name, dataGb, days, price) ?: return
        viewModelScope.launch {
            // The size goes in GB and the validity in days, as in createNetworkPackage.
            runCatching { authRepository.updateNetworkPackage(token, pkg.id, name.trim(), data, "GB", validity, "DAY", sale) }
                .onSuccess {
                    // The list reloads before the form closes.
                    loadAdminPackages()
                    onDone()
                    showSuccess("حُفظت ${it.packageData.name}.")
                }.onFailure { showError(it.toUserFacingError("تعذر حفظ الباقة.")) }
        }
    }

    /** Deletes [pkg] with its unsold cards; the server only takes one with sold cards off sale. */
    fun deleteNetworkPackage(pkg: MarketplacePackage, onDone: () -> Unit) {
        // Without a token nothing is deleted.
        val token = accessToken ?: return
        viewModelScope.launch {
            runCatching { authRepository.deleteNetworkPackage(token, pkg.id) }
                .onSuccess {
                    loadAdminPackages()
                    onDone()
                    // The answer decides the message: deleted with its unsold cards removed, or
                    // kept with sales stopped, giving the count of cards sold.
                    showSuccess(
                        if (it.deleted) "حُذفت ${pkg.name} مع ${it.removedCards} كرت غير مباع."
                        else "في ${pkg.name} ${it.soldCards} كرت مباع، فانوقف بيعها بدل الحذف.",
                    )
                }.onFailure { showError(it.toUserFacingError("تعذر حذف الباقة.")) }
        }
    }

    // Platform admin: users and networks

    /** Opens [userId]'s sheet: its profile, wallet, cards, orders and payment devices. */
    fun openPlatformUser(userId: String) {
        // The networks load first when none are in state.
        if (state.platformNetworks.isEmpty()) loadPlatformNetworks()
        viewModelScope.launch {
            // On success the sheet opens with the user's details; messages are cleared.
            runCatching { platformAdminRepository.user(userId) }
                .onSuccess { state = state.copy(platformSelectedUser = it, error = null, notice = null) }
                .onFailure { state = state.copy(error = it.toUserFacingError("تعذر فتح الحساب.")) }
        }
    }

    fun closePlatformUser() {
        state = state.copy(platformSelectedUser = null, error = null, notice = null)
    }

    /** Runs [action] for [userId]; on success shows [done]'s notice and reloads its sheet and the list. */
    private fun <T> actOnPlatformUser(userId: String, fallback: String, action: suspend () -> T, done: (T) -> String) {
        // Every user action shares this loading flag and message handling.
        viewModelScope.launch {
            state = state.copy(platformLoading = true, error = null, notice = null)
            runCatching { action() }
                .onSuccess { result ->
                    // A deleted account no longer loads, which closes its sheet.
                    val detail = runCatching { platformAdminRepository.user(userId) }.getOrNull()
                    // The sheet is replaced only if it still shows this user.
                    state = state.copy(
                        platformLoading = false, notice = done(result),
                        platformSelectedUser = if (state.platformSelectedUser?.user?.id == userId) detail else state.platformSelectedUser,
                    )
                    // The list reloads with the current query.
                    loadPlatformUsers(state.platformUserQuery)
                }
                .onFailure { state = state.copy(platformLoading = false, error = it.toUserFacingError(fallback)) }
        }
    }

    /** Credits or debits the user's wallet by [amount], against the administration or [networkId]. */
    fun adjustPlatformUserBalance(userId: String, networkId: String?, direction: String, amount: Double, note: String) =
        actOnPlatformUser(userId, "تعذر تسجيل السند.", { platformAdminRepository.adjustBalance(userId, networkId, direction, amount, note) }) {
            "سُجّل السند. رصيده الآن ${it.balanceAfter ?: ""}."
        }

    fun updatePlatformUser(userId: String, fullName: String? = null, role: String? = null, governorateId: String? = null, districtId: String? = null) =
        actOnPlatformUser(userId, "تعذر حفظ البيانات.", {
            platformAdminRepository.updateUser(userId, fullName = fullName, role = role, governorateId = governorateId, districtId = districtId)
        }) { "حُفظت البيانات." }

    fun setPlatformUserPassword(userId: String, password: String) =
        actOnPlatformUser(userId, "تعذر تعيين كلمة المرور.", { platformAdminRepository.setPassword(userId, password) }) {
            "عُيّنت كلمة المرور الجديدة وانتهت جلساته."
        }

    fun revokePlatformUserSessions(userId: String) =
        actOnPlatformUser(userId, "تعذر إنهاء الجلسات.", { platformAdminRepository.revokeSessions(userId) }) {
            "انتهت ${it.sessionsRevoked} جلسة."
        }

    /** Removes one payment device ([keyId]) of the user, or all of them when it is null. */
    fun removePlatformUserDeviceKeys(userId: String, keyId: String?) =
        actOnPlatformUser(userId, "تعذر إزالة الجهاز.", { platformAdminRepository.removeDeviceKeys(userId, keyId) }) {
            // A null keyId removes every device, which the message reflects.
            if (keyId == null) "صُفّرت أجهزة الدفع." else "أُزيل الجهاز."
        }

    fun setPlatformUserNetworkOwnership(userId: String, networkId: String, grant: Boolean) =
        actOnPlatformUser(userId, "تعذر تغيير الملكية.", { platformAdminRepository.setNetworkOwnership(userId, networkId, grant) }) {
            // The message follows grant.
            if (grant) "صار مالك الشبكة." else "سُحبت ملكية الشبكة."
        }

    fun setPlatformUserAdmin(userId: String, grant: Boolean) =
        actOnPlatformUser(userId, "تعذر تغيير الصلاحية.", { platformAdminRepository.setPlatformAdmin(userId, grant) }) {
            // The message follows the server's answer and not the grant asked for.
            if (it.platformAdmin) "مُنحت صلاحية الإدارة." else "سُحبت صلاحية الإدارة."
        }

    /**
     * After deletion the reread fails, and the user's sheet closes.
     */
    fun deletePlatformUser(userId: String) =
        actOnPlatformUser(userId, "تعذر حذف الحساب.", { platformAdminRepository.deleteUser(userId) }) { "حُذف الحساب." }

    /** Runs [action] on a network; on success shows [done] and reloads the list. */
    private fun actOnPlatformNetwork(fallback: String, done: String, action: suspend () -> Unit) {
        // Every network action shares the loading flag and messages.
        viewModelScope.launch {
            state = state.copy(platformLoading = true, error = null, notice = null)
            runCatching { action() }
                .onSuccess {
                    // The fixed success text is shown, and the list reloads.
                    state = state.copy(platformLoading = false, notice = done)
                    loadPlatformNetworks()
                }
                .onFailure { state = state.copy(platformLoading = false, error = it.toUserFacingError(fallback)) }
        }
    }

    fun setPlatformNetworkCommission(network: PlatformNetwork, platformPercent: Double, customerDiscountPercent: Double) =
        actOnPlatformNetwork("تعذر حفظ العمولة.", "حُفظت عمولة ${network.name}.") {
            // Both percentages go to the server as given.
            platformAdminRepository.setNetworkCommission(network.id, platformPercent, customerDiscountPercent)
        }

    fun setPlatformNetworkControls(network: PlatformNetwork, cardsPaused: Boolean, subscriptionsPaused: Boolean, note: String, broadband: Boolean, authSystem: String) =
        actOnPlatformNetwork("تعذر حفظ التحكم.", "حُفظ التحكم في ${network.name}.") {
            // The pauses, note, broadband flag and auth system are saved together.
            platformAdminRepository.setNetworkControls(network.id, cardsPaused, subscriptionsPaused, note, broadband, authSystem)
        }

    fun updatePlatformNetworkDetails(network: PlatformNetwork, name: String, nameEn: String, portalHost: String) =
        actOnPlatformNetwork("تعذر حفظ البيانات.", "حُفظت بيانات ${name.trim()}.") {
            // The two nulls leave those details out of the call.
            platformAdminRepository.updateNetworkDetails(network.id, name, nameEn, null, null, portalHost)
        }

    /** Lists only the accounts of governorate [id] (all of them when it is empty). */
    fun filterPlatformUsersByGovernorate(id: String, name: String) {
        // An empty id clears the name too, and the list is no longer filtered.
        state = state.copy(platformGovernorateId = id, platformGovernorateName = if (id.isEmpty()) "" else name)
        // The list reloads with the same query.
        loadPlatformUsers(state.platformUserQuery)
    }

    // Platform admin: top-up board and deposit methods

    /** A request tapped on the console's board opens in the review screen, over the list of requests. */
    fun selectTopupRequest(request: AdminTopupRequest) {
        // This goes through the 2FA gate like any other link to the board.
        openAdminTopups()
        // The request is selected at once, even while the gate is still showing.
        openTopupRequest(request)
    }

    /** All deposit methods, the switched-off ones too, with their logos. */
    fun loadDepositMethods() {
        // Without a token nothing loads.
        val token = accessToken ?: return
        viewModelScope.launch {
            state = state.copy(depositMethodsLoading = true)
            // The admin list includes switched-off methods.
            runCatching { authRepository.listDepositMethods(token).paymentMethods }
                .onSuccess { methods ->
                    state = state.copy(depositMethodsLoading = false, depositMethods = methods)
                    // Logos are read with the admin token.
                    loadMethodLogos(methods) { path -> authRepository.depositMethodLogo(token, path) }
                }
                .onFailure { state = state.copy(depositMethodsLoading = false, error = it.toUserFacingError("تعذر تحميل طرق الإيداع.")) }
        }
    }

    /** The logos of [methods] not loaded yet, each read through [fetch] from its address. */
    private suspend fun loadMethodLogos(methods: List<PaymentMethod>, fetch: suspend (String) -> ByteArray?) {
        // Methods without a logo, or with one already loaded, are skipped. A failed fetch or bytes
        // that don't decode add nothing.
        methods.filter { it.logoUrl != null && it.id !in state.methodLogos }.forEach { m ->
            runCatching { fetch(m.logoUrl!!) }.getOrNull()
                ?.let { android.graphics.BitmapFactory.decodeByteArray(it, 0, it.size) }
                ?.let { state = state.copy(methodLogos = state.methodLogos + (m.id to it)) }
        }
    }

    /** Adds ([methodId] null) or edits a deposit method, then uploads its picked [logo]; [done] runs once saved. */
    fun saveDepositMethod(methodId: String?, draft: DepositMethodDraft, logo: ByteArray?, done: () -> Unit) {
        // Without a token nothing is saved and done isn't called.
        val token = accessToken ?: return
        viewModelScope.launch {
            state = state.copy(depositMethodSaving = true)
            runCatching {
                // A null methodId creates a method; otherwise the existing one is updated.
                val saved = if (methodId == null) authRepository.createDepositMethod(token, draft.body(forCreate = true))
                else authRepository.updateDepositMethod(token, methodId, draft.body(forCreate = false))
                // A new method's id is read from the answer's payment_method map; a missing id
                // skips the logo upload.
                val id = methodId ?: ((saved["payment_method"] as? Map<*, *>)?.get("id") as? String)
                // The logo is uploaded only when one was picked and the id is known.
                if (logo != null && id != null) {
                    authRepository.uploadDepositMethodLogo(token, id, logo, "logo.png", "image/png")
                    // The cached logo is dropped, so the reload fetches the new one.
                    state = state.copy(methodLogos = state.methodLogos - id)
                }
            }.onSuccess {
                // done runs before the list reloads.
                state = state.copy(depositMethodSaving = false, notice = "تم حفظ طريقة الإيداع.")
                done()
                loadDepositMethods()
            }.onFailure { state = state.copy(depositMethodSaving = false, error = it.toUserFacingError("تعذر حفظ طريقة الإيداع.")) }
        }
    }

    fun setDepositMethodActive(methodId: String, active: Boolean) {
        val token = accessToken ?: return
        viewModelScope.launch {
            // On success the list reloads to show the new state.
            runCatching { authRepository.setDepositMethodActive(token, methodId, active) }
                .onSuccess { loadDepositMethods() }
                .onFailure { showError(it.toUserFacingError("تعذر تغيير حالة طريقة الإيداع.")) }
        }
    }

    // Platform admin: announcements, orders and ledger, lockouts

    /** The name the announcement page reaches the platform's repository by. */
    val platformAdmin get() = platformAdminRepository

    /** Publishes an announcement to every user's feed, or to [networkId]'s customers. */
    fun publishPlatformAnnouncement(title: String, body: String, networkId: String?) {
        // The loading flag and messages reset for the publish.
        viewModelScope.launch {
            state = state.copy(platformLoading = true, error = null, notice = null)
            // A null networkId goes to every user's feed.
            runCatching { platformAdminRepository.publishAnnouncement(title, body, networkId) }
                .onSuccess { state = state.copy(platformLoading = false, notice = "نُشر الإعلان «${title.trim()}».") }
                .onFailure { state = state.copy(platformLoading = false, error = it.toUserFacingError("تعذر نشر الإعلان.")) }
        }
    }

    /** The platform's first page of orders and of wallet entries. */
    fun loadPlatformOrders() {
        viewModelScope.launch {
            state = state.copy(platformLoading = true)
            // Both first pages load in turn; either failure drops both.
            runCatching { platformAdminRepository.orders(1) to platformAdminRepository.ledger(1) }
                .onSuccess { (orders, ledger) ->
                    state = state.copy(platformLoading = false, platformOrders = orders, platformLedger = ledger.transactions)
                }
                .onFailure { state = state.copy(platformLoading = false, error = it.toUserFacingError("تعذر تحميل الطلبات.")) }
        }
    }

    fun loadSubscriptionLockouts() {
        viewModelScope.launch {
            state = state.copy(platformLoading = true)
            // The locked list replaces the old one.
            runCatching { platformAdminRepository.subscriptionLockouts() }
                .onSuccess { state = state.copy(platformLoading = false, subscriptionLockouts = it.locked) }
                .onFailure { state = state.copy(platformLoading = false, error = it.toUserFacingError("تعذر تحميل الحظر.")) }
        }
    }

    fun liftSubscriptionLockout(lockout: com.velvinor.hotspot.data.model.SubscriptionLockout) {
        viewModelScope.launch {
            runCatching { platformAdminRepository.liftSubscriptionLockout(lockout.id) }
                .onSuccess {
                    // The row goes at once, then the list reloads from the server.
                    state = state.copy(
                        subscriptionLockouts = state.subscriptionLockouts.filterNot { it.id == lockout.id },
                        notice = "رُفع الحظر عن ${lockout.username}.",
                    )
                    loadSubscriptionLockouts()
                }
                .onFailure { showError(it.toUserFacingError("تعذر رفع الحظر.")) }
        }
    }

    // Platform admin monitoring: activity log, health
    /** Loads the API activity log: answers of [minStatus] and up (all when null), matching [query], of [kind]. */
    fun loadActivity(minStatus: Int?, query: String, kind: String?) {
        // The filters are stored first, so a late answer can be matched to them.
        state = state.copy(activityLoading = true, activityMinStatus = minStatus, activityRoute = query)
        viewModelScope.launch {
            // An answer whose query no longer matches the stored one is dropped; the kind isn't
            // compared.
            runCatching { platformAdminRepository.activity(minStatus, query, kind) }
                .onSuccess { if (state.activityRoute == query) state = state.copy(activityLoading = false, activityRows = it) }
                .onFailure { state = state.copy(activityLoading = false, error = it.toUserFacingError("تعذر تحميل سجل الطلبات.")) }
        }
    }

    /** Reads the platform's health checks. */
    fun loadHealth() {
        // The flag is set before launch, so the screen shows loading at once.
        state = state.copy(healthLoading = true)
        viewModelScope.launch {
            runCatching { platformAdminRepository.health() }
                .onSuccess { state = state.copy(healthLoading = false, platformHealth = it) }
                .onFailure { state = state.copy(healthLoading = false, error = it.toUserFacingError("تعذر فحص المنصة.")) }
        }
    }

    // Field log
    fun openFieldLog() = navigate(AuthScreen.FieldLog)

    /**
     * Closing the field log is an ordinary step back.
     */
    fun closeFieldLog() = goBack()

    // Platform admin: accounting
    /** A passing word in the admin console's notice banner (the third channel beside [showError] and [showSuccess]). */
    fun showSnack(message: String) {
        // The notice is shown in the console's banner.
        state = state.copy(notice = message)
    }
}
