/*
 * Picks the single composable to draw for the current AuthScreen value and hands it the shared
 * AuthUiState, AppConfig and AuthViewModel, so every screen reads from one state and sends its
 * actions back through one view model. The file-picker and save-file launchers are created by the
 * caller and only reach the network dashboard and packages screens, while the theme flag and its
 * toggle only reach Home. Because the function extends AnimatedContentScope, it can only be called
 * where that scope is the receiver, such as inside an AnimatedContent content lambda.
 */
package com.velvinor.hotspot.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.ui.screens.CardUsageBoardScreen
import com.velvinor.hotspot.ui.screens.FieldLogScreen
import com.velvinor.hotspot.ui.screens.HomeScreen
import com.velvinor.hotspot.ui.screens.HomeSubscriptionScreen
import com.velvinor.hotspot.ui.screens.MikrotikIntroScreen
import com.velvinor.hotspot.ui.screens.NetworkManagementScreen
import com.velvinor.hotspot.ui.screens.NetworkInventoryScreen
import com.velvinor.hotspot.ui.screens.NetworkLocationScreen
import com.velvinor.hotspot.ui.screens.NetworkRouterScreen
import com.velvinor.hotspot.ui.screens.AddRouterScreen
import com.velvinor.hotspot.ui.screens.PackagesManagementScreen
import com.velvinor.hotspot.ui.screens.CustomerHubScreen
import com.velvinor.hotspot.ui.screens.PurchaseCardScreen
import com.velvinor.hotspot.ui.screens.CardDetailsScreen
import com.velvinor.hotspot.ui.screens.UsageMonitoringScreen
import com.velvinor.hotspot.ui.screens.NotificationsScreen
import com.velvinor.hotspot.ui.screens.OperationsScreen
import com.velvinor.hotspot.ui.screens.NotificationSettingsScreen
import com.velvinor.hotspot.ui.screens.PlatformAdminScreen
import com.velvinor.hotspot.ui.screens.WalletScreen
import com.velvinor.hotspot.ui.screens.WalletTopUpScreen
import com.velvinor.hotspot.ui.screens.TransferScreen
import com.velvinor.hotspot.ui.screens.StatementScreen
import com.velvinor.hotspot.ui.screens.pos.PosHubScreen
import com.velvinor.hotspot.ui.screens.pos.PosNetworkScreen
import com.velvinor.hotspot.ui.screens.SplashScreen
import com.velvinor.hotspot.ui.screens.TemporaryConnectionError
import com.velvinor.hotspot.ui.screens.LoginScreen
import com.velvinor.hotspot.ui.screens.RegisterScreen
import com.velvinor.hotspot.ui.screens.OtpScreen
import com.velvinor.hotspot.ui.screens.CreatePasswordScreen
import com.velvinor.hotspot.ui.screens.ForgotPasswordScreen
import com.velvinor.hotspot.ui.screens.ResetPasswordScreen
import com.velvinor.hotspot.ui.screens.NetworkOwnerRegisterScreen
import com.velvinor.hotspot.ui.screens.LinkRouterSetupScreen
import com.velvinor.hotspot.ui.screens.NetworkOwnerLoginScreen
import com.velvinor.hotspot.ui.screens.OwnerNetworkPickerScreen
import com.velvinor.hotspot.ui.screens.owner.OwnerWelcomeScreen
import com.velvinor.hotspot.ui.screens.owner.OwnerPayoutStepScreen
import com.velvinor.hotspot.ui.screens.owner.OwnerConsoleScreen
import com.velvinor.hotspot.ui.screens.TopupReviewScreen
import com.velvinor.hotspot.ui.screens.settings.HubMode
import com.velvinor.hotspot.ui.screens.settings.SettingsHubScreen

/**
 * Renders the current auth or post-auth screen. Each branch delegates to the
 * screen composables under `ui/screens/`.
 */
@Composable
internal fun AnimatedContentScope.AuthScreenContent(
    screen: AuthScreen,
    state: AuthUiState,
    config: AppConfig,
    viewModel: AuthViewModel,
    textPickerLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Uri?>,
    xlsxPickerLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Uri?>,
    pdfPickerLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Uri?>,
    saveTextLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Uri?>,
    saveExcelLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Uri?>,
    darkMode: Boolean,
    toggleTheme: () -> Unit,
) {
    // Object screens are matched by equality, while Otp is matched by type because it carries a
    // mode that its screen needs. A new AuthScreen value needs a branch here or nothing is drawn
    // for it.
    when (screen) {
        // Splash reads only splashStatus from the state and gets no view model; while the start
        // can't reach the server, the temporary connection error stands in its place.
        AuthScreen.Splash -> if (state.clientOffline) TemporaryConnectionError(state, viewModel)
            else SplashScreen(config, state.splashStatus)

        AuthScreen.Login,
        -> LoginScreen(state, config, viewModel)

        // Customer and network-owner registration are separate screens, so they keep separate form
        // state in the shared view model.
        AuthScreen.Register -> RegisterScreen(state, config, viewModel)

        AuthScreen.NetworkOwnerRegister ->
            NetworkOwnerRegisterScreen(state, config, viewModel)

        // Owner onboarding steps.
        AuthScreen.OwnerWelcome -> OwnerWelcomeScreen(viewModel)
        // Unlike the welcome step, the payout step reads the state, so it can show values already
        // held there.
        AuthScreen.OwnerPayout -> OwnerPayoutStepScreen(state, viewModel)

        AuthScreen.MikrotikIntro ->
            MikrotikIntroScreen(state, config, viewModel)

        AuthScreen.LinkRouterSetup ->
            LinkRouterSetupScreen(state, config, viewModel)

        AuthScreen.NetworkOwnerLogin ->
            NetworkOwnerLoginScreen(state, config, viewModel)

        AuthScreen.OwnerNetworkPicker ->
            OwnerNetworkPickerScreen(state, config, viewModel)

        AuthScreen.NetworkManagement ->
            NetworkManagementScreen(state, config, viewModel)

        // The two arguments the console passes to its content lambda are ignored. This is the only
        // branch that receives all five launchers, so the dashboard can both import and export
        // files.
        AuthScreen.NetworkDashboard -> OwnerConsoleScreen(
            state, config, viewModel,
            // The dashboard body is drawn inside the owner console shell.
            content = { _, _ ->
                NetworkDashboardContent(
                    state = state,
                    viewModel = viewModel,
                    textPickerLauncher = textPickerLauncher,
                    xlsxPickerLauncher = xlsxPickerLauncher,
                    pdfPickerLauncher = pdfPickerLauncher,
                    saveTextLauncher = saveTextLauncher,
                    saveExcelLauncher = saveExcelLauncher,
                )
            },
        )

        AuthScreen.NetworkInventory ->
            NetworkInventoryScreen(state, config, viewModel)

        // This screen and the top-up review screen take no config, only the state and the view
        // model.
        AuthScreen.CardUsageBoard ->
            CardUsageBoardScreen(state, viewModel)

        AuthScreen.TopupReview ->
            TopupReviewScreen(state, viewModel)

        AuthScreen.NetworkLocation ->
            NetworkLocationScreen(state, config, viewModel)

        AuthScreen.NetworkRouter -> NetworkRouterScreen(state, config, viewModel)

        AuthScreen.AddRouter -> AddRouterScreen(state, config, viewModel)

        AuthScreen.PackagesManagement -> PackagesManagementScreen(
            state = state,
            config = config,
            viewModel = viewModel,
            onImportText = remember(textPickerLauncher) { { textPickerLauncher.launch(arrayOf("*/*")) } },
            onImportExcel = remember(xlsxPickerLauncher) { { xlsxPickerLauncher.launch(arrayOf("*/*")) } },
            onImportPdf = remember(pdfPickerLauncher) { { pdfPickerLauncher.launch(arrayOf("*/*")) } },
            onExportText = remember(saveTextLauncher) { { stem -> saveTextLauncher.launch("$stem.txt") } },
            onExportExcel = remember(saveExcelLauncher) { { stem -> saveExcelLauncher.launch("$stem.xlsx") } },
        )

        is AuthScreen.Otp ->
            OtpScreen(screen.mode, state, config, viewModel)

        // The password creation and reset screens read the same state, and the view model decides
        // which step comes next.
        AuthScreen.CreatePassword -> CreatePasswordScreen(state, config, viewModel)

        AuthScreen.ForgotPassword ->
            ForgotPasswordScreen(state, config, viewModel)

        AuthScreen.ResetPassword -> ResetPasswordScreen(state, config, viewModel)

        // Home is the only screen that receives the dark-mode flag and the toggle, so a theme
        // switch elsewhere has to go through the caller's toggleTheme.
        AuthScreen.Home ->
            HomeScreen(
                state = state,
                config = config,
                viewModel = viewModel,
                darkMode = darkMode,
                onToggleTheme = toggleTheme,
            )

        // These four customer screens all take the full state, config and view model, and they
        // share that one view model for card purchase and usage data.
        AuthScreen.CustomerHub -> CustomerHubScreen(state, config, viewModel)
        AuthScreen.PurchaseCard -> PurchaseCardScreen(state, config, viewModel)
        AuthScreen.CardDetails -> CardDetailsScreen(state, config, viewModel)
        AuthScreen.UsageMonitoring -> UsageMonitoringScreen(state, config, viewModel)

        AuthScreen.Notifications ->
            NotificationsScreen(state, config, viewModel)

        AuthScreen.Operations ->
            OperationsScreen(state, config, viewModel)

        AuthScreen.NotificationSettings ->
            NotificationSettingsScreen(state, config, viewModel)

        // Account opens the hub in its default mode; Settings opens it in HubMode.Settings.
        AuthScreen.Account ->
            SettingsHubScreen(state, config, viewModel)
        // Both branches draw the same hub composable and differ only in the mode passed to it.
        AuthScreen.Settings ->
            SettingsHubScreen(state, config, viewModel, mode = HubMode.Settings)

        // The platform admin screen is reached through the same when as every other screen, so
        // which users can open it depends on how the view model sets the current screen.
        AuthScreen.PlatformAdmin ->
            PlatformAdminScreen(state, config, viewModel)

        AuthScreen.FieldLog ->
            FieldLogScreen(state, config, viewModel)

        AuthScreen.Wallet -> WalletScreen(state, config, viewModel)
        AuthScreen.WalletTopUp -> WalletTopUpScreen(state, config, viewModel)
        // The transfer and statement screens take no config, unlike the wallet and top-up screens
        // above them.
        AuthScreen.Transfer -> TransferScreen(state, viewModel)
        AuthScreen.Statement -> StatementScreen(state, viewModel)

        // The PppoeLink screen value is drawn by the home subscription screen, so a change to that
        // screen affects this route.
        AuthScreen.PppoeLink -> HomeSubscriptionScreen(state, config, viewModel)
        // Both POS screens come from the pos subpackage and follow the same state, config and view
        // model arguments as the other screens.
        AuthScreen.PosHub -> PosHubScreen(state, config, viewModel)
        AuthScreen.PosNetwork -> PosNetworkScreen(state, config, viewModel)
    }
}
