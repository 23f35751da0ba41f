/*
 * Root composable that connects an AuthViewModel, built from the container, to platform events:
 * shared receipts, network changes, notification deep links, captive-portal sign-ins, lifecycle
 * resume, password-vault and autofill requests, the secure-window flag and the app lock. It
 * registers document pickers and creators whose callbacks read or write files through
 * CardImportParser and CardExporter and report the outcome back to the view model. Several effects
 * are keyed on two booleans, signed in and past the splash, so they rerun only when one of those
 * flips. The content is drawn inside the theme, a forced right-to-left direction and a
 * width-adjusted density from adaptiveDensity.
 */
package com.velvinor.hotspot.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.view.Window
import android.view.WindowManager
import android.view.autofill.AutofillManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velvinor.hotspot.data.cards.CardExporter
import com.velvinor.hotspot.data.cards.CardImportParser
import com.velvinor.hotspot.data.cards.CardParseResult
import com.velvinor.hotspot.data.model.NetworkCardExport
import com.velvinor.hotspot.di.AppContainer
import com.velvinor.hotspot.nav.DeepLinks
import com.velvinor.hotspot.security.AppSettings
import com.velvinor.hotspot.security.DeviceAuth
import com.velvinor.hotspot.security.PasswordVault
import com.velvinor.hotspot.security.ThemeMode
import com.velvinor.hotspot.share.SharedReceiptStore
import com.velvinor.hotspot.system.CaptivePortalSignInSession
import com.velvinor.hotspot.ui.theme.HotspotTheme
import com.velvinor.hotspot.ui.theme.Motion

@Composable
fun HotspotApp(container: AppContainer) {
    // viewModel() returns the instance already held by the current owner, so the factory is only
    // used the first time and the same view model survives recomposition.
    val viewModel: AuthViewModel = viewModel(factory = AuthViewModelFactory(container))
    val state = viewModel.state
    val context = LocalContext.current

    // Consume a shared receipt whenever the sign-in state, the splash or the
    // arrival count changes.
    val receivedArrivals by SharedReceiptStore.arrivals.collectAsState()
    // The keys are booleans plus the arrival count, so the effect restarts only when signing in or
    // out, leaving the splash, or a new arrival happens. For example, a session appearing turns
    // the first key from false to true and runs the consume again.
    LaunchedEffect(
        state.session != null,
        state.screen != AuthScreen.Splash,
        receivedArrivals
    ) {
        // Runs on every restart, including sign-out, so any gating on session or screen happens
        // inside consumeSharedReceipt.
        viewModel.consumeSharedReceipt(context)
    }

    // Supplies primaryColor to HotspotTheme below.
    val config = viewModel.effectiveConfig

    val lifecycleOwner = LocalLifecycleOwner.current

    // Collection lasts while this composable is in composition and is cancelled when it leaves or
    // the observer instance changes.
    LaunchedEffect(container.networkObserver) {
        container.networkObserver.changes().collect { networkState ->
            viewModel.onAndroidNetworkChanged(networkState)
        }
    }

    // Refresh the platform-admin status, and tell the server where to push, once signed in and past the splash.
    LaunchedEffect(state.session != null, state.screen != AuthScreen.Splash) {
        // The effect also restarts when either key flips back to false, so this guard stops a
        // sign-out from triggering the refresh and push registration.
        if (state.session != null && state.screen != AuthScreen.Splash) {
            viewModel.refreshPlatformAdmin()
            viewModel.registerPushToken()
        }
    }

    // Route a tapped notification to its destination once the user is signed
    // in and past the splash.
    val pendingDeepLink by DeepLinks.pending.collectAsState()
    LaunchedEffect(pendingDeepLink, state.session != null, state.screen != AuthScreen.Splash) {
        val signedIn = state.session != null
        val pastSplash = state.screen != AuthScreen.Splash
        // The effect also reruns when the link is cleared or the user signs out; only a pending
        // link with a signed-in user past the splash goes on.
        if (pendingDeepLink == null || !signedIn || !pastSplash) return@LaunchedEffect
        // take() can still return null, so the effect exits quietly when there is nothing left to
        // take. Unknown targets fall through the when and are dropped.
        val link = DeepLinks.take() ?: return@LaunchedEffect
        when (link.target) {
            "wallet" -> viewModel.openWallet()
            "admin_topups" -> viewModel.openAdminTopups()
            "admin_topup" -> link.id?.let { viewModel.openTopupRequestById(it) } ?: viewModel.openAdminTopups()
            "admin_live" -> viewModel.openAdminTab(PlatformAdminTab.LiveLog)
            "admin_logs" -> viewModel.openAdminTab(PlatformAdminTab.Activity)
            "admin_networks" -> viewModel.openAdminTab(PlatformAdminTab.Networks)
        }
    }

    // A captive-portal sign-in asked to open Home; honour it once past the splash.
    val openHomeRequest by CaptivePortalSignInSession.openRequests.collectAsState()
    LaunchedEffect(
        openHomeRequest,
        state.screen != AuthScreen.Splash
    ) {
        // While on the splash the request is left pending; the key flips when the splash is left
        // and the effect runs again.
        if (state.screen == AuthScreen.Splash) return@LaunchedEffect
        // Home is opened only when a request was actually consumed, so a repeated emission of the
        // same request does nothing.
        if (CaptivePortalSignInSession.consumeOpenRequest()) {
            viewModel.openHome()
        }
    }

    // Refresh network and wallet state whenever a captive-portal sign-in changes.
    LaunchedEffect(container.networkObserver) {
        CaptivePortalSignInSession.changes.collect {
            // Passes true as the second argument, as the resume observer below does, together with
            // a quiet wallet refresh.
            viewModel.onAndroidNetworkChanged(container.networkObserver.currentState(), true)
            viewModel.refreshWalletQuietly()
        }
    }

    // The observer is removed on dispose, so a changed owner or observer key never leaves two
    // observers refreshing twice per resume.
    DisposableEffect(lifecycleOwner, container.networkObserver) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.onAndroidNetworkChanged(container.networkObserver.currentState(), true)
                viewModel.refreshWalletQuietly()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Save the signed-in phone + password to the device password vault.
    LaunchedEffect(state.pendingVaultSave) {
        // The request is copied to a local before it is consumed, so the save uses these values
        // whatever consumeVaultSave does to the state.
        val save = state.pendingVaultSave ?: return@LaunchedEffect
        viewModel.consumeVaultSave()
        val saved = PasswordVault.save(context, save.phone, save.password)
        // AutofillManager exists only from API 26; runCatching keeps any failure of the commit
        // from escaping the effect.
        if (!saved && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // No confirmed save: commit the framework autofill session instead.
            runCatching {
                context.getSystemService(AutofillManager::class.java)?.commit()
            }
        }
    }

    // Commit the pending framework autofill session, then clear the request.
    LaunchedEffect(state.pendingAutofillCommit) {
        // The effect also reruns when the flag drops back to false, which must do nothing.
        if (!state.pendingAutofillCommit) return@LaunchedEffect
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            runCatching {
                context.getSystemService(AutofillManager::class.java)?.commit()
            }
        }
        // Cleared after the commit attempt, and also on older devices where no commit is made, so
        // the request never stays pending.
        viewModel.consumeAutofillCommit()
    }

    // App-wide settings are initialised once per context.
    val systemDarkTheme = isSystemInDarkTheme()
    // remember(context) runs init on the first composition and again only if the context changes;
    // the true result is not used.
    remember(context) {
        AppSettings.init(context)
        true
    }
    val settings = AppSettings
    val darkTheme = when (settings.themeMode) {
        // System mode follows the value of isSystemInDarkTheme read above.
        ThemeMode.System -> systemDarkTheme
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
    }
    // Switches to the opposite of the theme now shown, not the stored mode: in System mode on a
    // dark device darkTheme is true, so this stores Light and leaves System mode.
    val toggleDarkTheme = {
        settings.updateTheme(
            if (darkTheme) ThemeMode.Light
            else ThemeMode.Dark
        )
    }

    // Screen capture: FLAG_SECURE blocks screenshots / recents / screen recording.
    LaunchedEffect(settings.secureScreen) {
        // A context with no Activity in its wrapper chain yields null, and then the flag is left
        // unchanged.
        val window = context.findActivityWindow()
        if (settings.secureScreen) {
            window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    // Re-lock the app after it has been in the background long enough.
    val lockedState = rememberSaveable {
        // Locked at start only when app lock is on and a saved session exists; rememberSaveable
        // keeps the value across configuration changes and saved-state restore.
        mutableStateOf(settings.appLock && viewModel.hasSavedSession())
    }
    var locked by lockedState
    // 0L means no background time has been recorded yet.
    val lastStopAtState = rememberSaveable { mutableStateOf(0L) }
    var lastStopAt by lastStopAtState
    DisposableEffect(
        lifecycleOwner,
        effect = HotspotAppLifecycleEffect(lifecycleOwner, settings, viewModel, lockedState, lastStopAtState),
    )
    // Signed out, or the saved session could not be restored: there is nothing to lock.
    if (locked && state.session == null && state.screen != AuthScreen.Splash) {
        // Keyed on Unit, so it runs once each time this branch enters composition; if the
        // condition goes false and then true again, it runs again.
        LaunchedEffect(Unit, block = HotspotAppUnlockEffect(lockedState))
    }

    // OpenDocument yields null when the user cancels, and nothing happens then or when no import
    // target is selected.
    val textPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val target = state.importTargetPackage
        if (uri != null && target != null) {
            // Tells the parser whether cards carry a username and password; any other credential
            // type is parsed with false.
            val usernameAndPassword = target.credentialType == "username_password"
            runCatching {
                // A null stream becomes an error, which lands in onFailure with the message below
                // instead of silently doing nothing.
                val text = context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
                    ?: error("تعذر فتح الملف المختار.")
                viewModel.onImportFileParsed(
                    CardImportParser.parseTextFile(text, usernameAndPassword)
                )
            }.onFailure { viewModel.onImportFileError("تعذر قراءة الملف: ${it.message}") }
        }
    }

    // A .xlsx needs the whole stream (it is a zip archive) — read the bytes and
    // hand them to the parser instead of a line-by-line reader.
    val xlsxPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val target = state.importTargetPackage
        if (uri != null && target != null) {
            val usernameAndPassword = target.credentialType == "username_password"
            runCatching {
                // The whole file is read into memory before parsing.
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: error("تعذر فتح الملف المختار.")
                viewModel.onImportFileParsed(
                    CardImportParser.parseXlsx(bytes, usernameAndPassword)
                )
            }.onFailure { viewModel.onImportFileError("تعذر قراءة ملف الإكسل: ${it.message}") }
        }
    }

    // A .pdf also needs the whole stream (it is a binary container, not lines) —
    // read the bytes and hand them to the extractor instead of a line-by-line
    // reader.
    val pdfPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val target = state.importTargetPackage
        if (uri != null && target != null) {
            val usernameAndPassword = target.credentialType == "username_password"
            runCatching {
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: error("تعذر فتح الملف المختار.")
                // The three outcomes are reported separately: cards on success, a fixed message
                // for a scanned PDF with no text, and the parser's own reason when nothing was
                // found.
                when (val parsed = CardImportParser.parsePdfDetailed(bytes, usernameAndPassword)) {
                    is CardParseResult.Success ->
                        viewModel.onImportFileParsed(parsed.cards)
                    is CardParseResult.ScannedPdf ->
                        viewModel.onImportFileError("هذا الملف صور ممسوحة ضوئياً وليس فيه نص قابل للنسخ، فما يمكن استخراج الكروت منه. استخدم ملف PDF الأصلي من برنامج الطباعة، أو ملف Excel.")
                    is CardParseResult.Empty ->
                        viewModel.onImportFileError(parsed.reason)
                }
            }.onFailure { viewModel.onImportFileError("تعذر قراءة ملف PDF: ${it.message}") }
        }
    }

    // Cards come only from a finished generation; if the state is not Done when the document is
    // created, nothing is written and no message is shown.
    val saveTextFile = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        val cards = (state.cardGeneration as? CardGenerationState.Done)?.result?.cards
        if (uri != null && cards != null) {
            runCatching {
                // A null output stream turns into an error, so the failure message is shown and
                // the success message is not.
                context.contentResolver.openOutputStream(uri)?.use { stream ->
                    CardExporter.writeText(
                        stream,
                        cards.map { it.username to it.password }
                    )
                } ?: error("تعذر إنشاء الملف.")
            }.onSuccess {
                // Reports the number of cards written, which is the list size, for example 50
                // generated cards gives 50.
                viewModel.onGeneratedCardsSaved("تم حفظ ${cards.size} كرت في ملف نصي.")
            }.onFailure { error ->
                viewModel.onGeneratedCardsSaveFailed("تعذر حفظ الملف: ${error.message}")
            }
        }
    }

    val saveExcelFile = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        )
    ) { uri ->
        val cards = (state.cardGeneration as? CardGenerationState.Done)?.result?.cards
        // Same flow as the text save, but written as an xlsx workbook.
        if (uri != null && cards != null) {
            runCatching {
                context.contentResolver.openOutputStream(uri)?.use { stream ->
                    CardExporter.writeXlsx(
                        stream,
                        cards.map { it.username to it.password }
                    )
                } ?: error("تعذر إنشاء الملف.")
            }.onSuccess {
                viewModel.onGeneratedCardsSaved("تم حفظ ${cards.size} كرت في ملف إكسل.")
            }.onFailure { error ->
                viewModel.onGeneratedCardsSaveFailed("تعذر حفظ الملف: ${error.message}")
            }
        }
    }

    // Writes the export as a header row plus one row per card, using the columns below.
    val exportNetworkCardsText = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain")
    ) { uri ->
        val export = state.networkCardExport
        if (uri != null && export != null) {
            runCatching {
                context.contentResolver.openOutputStream(uri)?.use { stream ->
                    CardExporter.writeTable(
                        stream,
                        NETWORK_CARD_COLUMNS,
                        export.networkCardRows(),
                    )
                } ?: error("تعذر إنشاء الملف.")
            }.onSuccess {
                // Reports the number of cards in the export, not the number of lines in the file.
                viewModel.onNetworkCardsExported(export.cards.size)
            }.onFailure { error ->
                viewModel.onNetworkCardExportFailed("تعذر حفظ الملف: ${error.message}")
            }
        }
    }

    val exportNetworkCardsExcel = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        )
    ) { uri ->
        val export = state.networkCardExport
        // Same as the text export above, written as an xlsx table.
        if (uri != null && export != null) {
            runCatching {
                context.contentResolver.openOutputStream(uri)?.use { stream ->
                    CardExporter.writeTableXlsx(
                        stream,
                        NETWORK_CARD_COLUMNS,
                        export.networkCardRows(),
                    )
                } ?: error("تعذر إنشاء الملف.")
            }.onSuccess {
                viewModel.onNetworkCardsExported(export.cards.size)
            }.onFailure { error ->
                viewModel.onNetworkCardExportFailed("تعذر حفظ ملف الإكسل: ${error.message}")
            }
        }
    }

    val systemDensity = LocalDensity.current
    // The theme colour comes from the effective config, and dark mode from the setting resolved
    // above.
    HotspotTheme(primaryColorHex = config.primaryColor, darkTheme = darkTheme) {
        // The layout direction is forced to right-to-left whatever the device locale is.
        CompositionLocalProvider(
            LocalLayoutDirection provides LayoutDirection.Rtl,
            // Responsive design: scale the app's dp metrics down on devices narrower
            // than the 360dp design width, and apply the user's chosen text size.
            LocalDensity provides adaptiveDensity(
                systemDensity,
                LocalConfiguration.current.screenWidthDp,
                settings.textScale
            )
        ) {
            // The lock flag and background time are passed down with setters, so the content can
            // change the saveable state held here.
            HotspotAppContent(
                state = state,
                viewModel = viewModel,
                settings = settings,
                locked = locked,
                onLockedChange = { locked = it },
                onBackgroundedAtChange = { lastStopAt = it },
                config = config,
                textFilePicker = textPicker,
                xlsxPicker = xlsxPicker,
                pdfPicker = pdfPicker,
                cardExportLaunchers = GeneratedCardExportLaunchers(
                    saveText = saveTextFile,
                    saveExcel = saveExcelFile,
                ),
                isDarkTheme = darkTheme,
                onToggleTheme = toggleDarkTheme,
                networkCardExportLaunchers = NetworkCardExportLaunchers(
                    saveText = exportNetworkCardsText,
                    saveExcel = exportNetworkCardsExcel,
                ),
            )
        }
    }
}

/**
 * Eleven headers; their order must match the eleven values built by networkCardRows, or cells land
 * under the wrong heading.
 */
private val NETWORK_CARD_COLUMNS = listOf(
    "رقم الكرت",
    "اسم المستخدم",
    "كلمة المرور",
    "رمز القسيمة",
    "الفئة",
    "الحالة",
    "تاريخ الإنشاء",
    "تاريخ البيع",
    "المتبقي (بايت)",
    "المتبقي (ثانية)",
    "الشبكة",
)

/** Build the export rows, with the card status shown in Arabic. */
private fun NetworkCardExport.networkCardRows():
    List<List<String>> = cards.map { card ->
        listOf(
            card.serialNumber,
            card.username.orEmpty(),
            card.password.orEmpty(),
            card.voucherCode.orEmpty(),
            card.packageName,
            when (card.status) {
                "sold" -> "مباع"
                "reserved" -> "محجوز"
                "available" -> "متاح"
                else -> card.status
            },
            card.createdAt,
            card.soldAt.orEmpty(),
            card.remainingBytes.orEmpty(),
            card.remainingSeconds?.toString().orEmpty(),
            card.networkName.ifBlank { networkName },
        )
    }

@Composable
internal fun AppErrorDialog(message: String?, onDismiss: () -> Unit) {
    // A null, empty or blank message shows no dialog; both a tap outside and the button call
    // onDismiss.
    if (message.isNullOrBlank()) return
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = {
            Icon(
                Icons.Filled.Warning,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.error
            )
        },
        title = { Text("خطأ", color = MaterialTheme.colorScheme.error) },
        text = {
            Text(
                message,
                modifier = Modifier.fillMaxWidth(),
                fontSize = 16.sp,
                lineHeight = 24.sp,
                textAlign = TextAlign.Center
            )
        },
        confirmButton = {
            Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("تم") }
        }
    )
}

@Composable
internal fun AppSuccessDialog(message: String?, onDismiss: () -> Unit) {
    // Same rule as the error dialog: nothing is shown for a null or blank message.
    if (message.isNullOrBlank()) return
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = {
            Icon(
                Icons.Filled.CheckCircle,
                contentDescription = null,
                tint = com.velvinor.hotspot.ui.theme.GoGreen
            )
        },
        title = { Text("تم بنجاح", color = com.velvinor.hotspot.ui.theme.GoNavy) },
        text = {
            Text(
                message,
                modifier = Modifier.fillMaxWidth(),
                fontSize = 16.sp,
                lineHeight = 24.sp,
                textAlign = TextAlign.Center
            )
        },
        confirmButton = {
            Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("تم") }
        }
    )
}

/** Screen width (dp) the layouts were designed for. */
private const val DESIGN_MIN_WIDTH_DP = 360

/**
 * Responsive design. Scales every dp metric down uniformly when the device is
 * narrower than the design width, so layouts keep their proportions and fit,
 * and applies the user's preferred text size. Never scales up.
 */
fun adaptiveDensity(base: Density, screenWidthDp: Int, appTextScale: Float): Density {
    // Widths from 1 to 359 scale down; 0, which the platform can report when unknown, and 360 or
    // more keep factor 1. For example 320dp gives 320 / 360 ≈ 0.889.
    val widthFactor = if (screenWidthDp in 1 until DESIGN_MIN_WIDTH_DP) {
        screenWidthDp.toFloat() / DESIGN_MIN_WIDTH_DP
    } else 1f
    // Text size: a system font-scale (accessibility) scaled by the user's own
    // preference, clamped so text stays readable and never overflows fixed boxes.
    val fontScale = (base.fontScale.coerceIn(0.85f, 1.15f) * appTextScale).coerceIn(0.85f, 1.30f)
    // Only density is scaled by width; font scale is set separately. With base density 3.0 at
    // 320dp the result is about 2.667. A system font scale of 1.3 clamps to 1.15, times a user
    // scale of 1.2 gives 1.38, which clamps to 1.30.
    return Density(density = base.density * widthFactor, fontScale = fontScale)
}
/**
 * The first screen starts at 92% of its size; the splash grows to 135% as it leaves.
 */
private const val SCREEN_ZOOM_FROM_SPLASH = 0.92f
private const val SCREEN_ZOOM_TO_SPLASH = 1.35f

/**
 * Transition between two screens. From the Splash into the app the new page
 * fades and zooms in while the splash zooms out; regular navigation slides
 * horizontally, forward or back. Reduced motion uses instant fades.
 */
internal fun screenTransition(
    from: AuthScreen,
    to: AuthScreen,
    stamps: Map<AuthScreen, Int>,
    reduced: Boolean
): ContentTransform {
    // Zero-length fades switch screens at once while keeping the same transition type.
    if (reduced) {
        val enter = fadeIn(animationSpec = tween(durationMillis = 0))
        val exit = fadeOut(animationSpec = tween(durationMillis = 0))
        return enter togetherWith exit
    }
    // Leaving the splash: the first content zooms in while the splash grows and fades away.
    if (from == AuthScreen.Splash) {
        // The entering fade starts 120ms late, so the splash has begun fading before the new page
        // shows; the fade ends at 720ms and the zoom at 700ms.
        val enter = fadeIn(tween(durationMillis = 600, delayMillis = 120, easing = Motion.EaseOut)) +
            scaleIn(
                animationSpec = tween(700, easing = Motion.EaseOut),
                initialScale = SCREEN_ZOOM_FROM_SPLASH
            )
        val exit = fadeOut(tween(durationMillis = 450, easing = Motion.EaseIn)) +
            scaleOut(
                animationSpec = tween(500, easing = Motion.EaseIn),
                targetScale = SCREEN_ZOOM_TO_SPLASH
            )
        return enter togetherWith exit
    }
    // A screen missing from stamps counts as 0, and equal stamps count as forward. For example
    // from stamp 5 to stamp 3 is back, and from 3 to 3 is forward.
    val forward = (stamps[to] ?: 0) >= (stamps[from] ?: 0)
    val slide = tween<IntOffset>(durationMillis = Motion.SCREEN, easing = Motion.EaseOut)
    val fade = tween<Float>(durationMillis = Motion.SCREEN, easing = Motion.EaseOut)
    val fastOut = tween<Float>(durationMillis = 300, easing = Motion.EaseIn)

    return if (forward) {
        // Forward: the new screen slides in and is drawn above the old one.
        val enter = slideInHorizontally(slide) { width -> -width / 3 } + fadeIn(fade)
        // The outgoing screen moves an eighth of its width the other way while shrinking to 92%
        // and fading out within 300ms.
        val exit = slideOutHorizontally(slide) { width -> width / 8 } +
            scaleOut(fastOut, targetScale = 0.92f) + fadeOut(fastOut)
        (enter togetherWith exit).apply {
            // Draws the incoming screen above the outgoing one while both are visible.
            targetContentZIndex = 1f
        }
    } else {
        // Back: the reverse slide, with the incoming screen zooming in.
        val enter = slideInHorizontally(slide) { width -> width / 8 } +
            scaleIn(fade, initialScale = 0.92f) + fadeIn(fade)
        // The outgoing screen leaves by a third of its width, mirroring the forward entry, and
        // fades out within 300ms.
        val exit = slideOutHorizontally(slide) { width -> -width / 3 } + fadeOut(fastOut)
        (enter togetherWith exit).apply {
            // Zero, rather than the forward value of 1, so the incoming screen is not raised above
            // the one leaving.
            targetContentZIndex = 0f
        }
    }
}

/**
 * Walks the baseContext chain of ContextWrapper instances until it finds an Activity and returns
 * its window, or null when the chain ends without one.
 */
private fun Context.findActivityWindow(): Window? {
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is Activity) return current.window
        current = current.baseContext
    }
    return null
}
