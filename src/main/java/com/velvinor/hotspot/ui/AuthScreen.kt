/*
 * Lists every screen destination as a closed sealed type, so a `when` over AuthScreen can cover
 * all cases without an `else` branch. Nearly all destinations are singleton data objects without
 * arguments. Otp alone carries a value, its OtpMode, so one verification step can serve several
 * flows.
 */
package com.velvinor.hotspot.ui

/** App screens the navigation can switch between. */
sealed interface AuthScreen {
    data object Splash : AuthScreen
    data object Login : AuthScreen
    data object Register : AuthScreen
    /** OTP verify step for the given mode. */
    data class Otp(val mode: OtpMode) : AuthScreen
    /**
     * These carry no arguments, so whatever data the password steps need is not passed through the
     * destination itself.
     */
    data object ForgotPassword : AuthScreen
    data object ResetPassword : AuthScreen
    data object CreatePassword : AuthScreen

    data object OwnerWelcome : AuthScreen

    data object MikrotikIntro : AuthScreen

    data object NetworkOwnerLogin : AuthScreen
    data object NetworkOwnerRegister : AuthScreen

    /**
     * Data objects compare equal by type, so `screen == Home` is a reliable check; two Otp values
     * are equal only when their modes match.
     */
    data object Home : AuthScreen
    data object PosHub : AuthScreen
    data object PackagesManagement : AuthScreen
    data object PurchaseCard : AuthScreen
    data object Wallet : AuthScreen
    data object WalletTopUp : AuthScreen
    data object Transfer : AuthScreen
    data object Operations : AuthScreen
    data object Statement : AuthScreen
    data object CardUsageBoard : AuthScreen
    data object CustomerHub : AuthScreen
    data object Settings : AuthScreen
    data object NotificationSettings : AuthScreen
    data object Notifications : AuthScreen
    data object Account : AuthScreen
    data object CardDetails : AuthScreen
    data object PosNetwork : AuthScreen
    data object PppoeLink : AuthScreen
    data object AddRouter : AuthScreen
    data object LinkRouterSetup : AuthScreen
    data object FieldLog : AuthScreen
    data object OwnerNetworkPicker : AuthScreen
    data object OwnerPayout : AuthScreen
    data object PlatformAdmin : AuthScreen
    data object TopupReview : AuthScreen

    /**
     * Adding a member makes every exhaustive `when` over AuthScreen fail to compile until it
     * handles the new case.
     */
    data object NetworkDashboard : AuthScreen
    data object NetworkInventory : AuthScreen
    data object NetworkRouter : AuthScreen
    data object NetworkLocation : AuthScreen
    data object NetworkManagement : AuthScreen
    data object UsageMonitoring : AuthScreen
}
