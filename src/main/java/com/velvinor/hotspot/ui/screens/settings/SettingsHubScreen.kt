/*
 * The account and settings hub. Account mode is the account page, from AccountScreen's pieces, with
 * the hub's rows (settings, a platform admin's console, sign-out, sign-out everywhere, account
 * deletion) and their confirmations; Settings mode is the settings overview, searchable, and its pages.
 */
package com.velvinor.hotspot.ui.screens.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.SupportAgent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.security.AppSettings
import com.velvinor.hotspot.security.ThemeMode
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.PlatformAdminTab
import com.velvinor.hotspot.ui.components.AppTextField
import com.velvinor.hotspot.ui.screens.AdminBrand
import com.velvinor.hotspot.ui.screens.AccountIdentity
import com.velvinor.hotspot.ui.screens.AccountProfileCard
import com.velvinor.hotspot.ui.screens.AccountSettingsList
import com.velvinor.hotspot.ui.screens.MainTab
import com.velvinor.hotspot.ui.screens.OutsideBottomNavigation
import com.velvinor.hotspot.ui.screens.maskAccountPhone
import com.velvinor.hotspot.ui.toUserFacingError
import java.io.File
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal val TileRed = Color(0xFFE5484D)
internal val TileGray = Color(0xFF7C7F8C)
internal val TileBlue = Color(0xFF3E7BFA)
internal val TileGreen = Color(0xFF2FA36B)

@Composable
fun SettingsHubScreen(state: AuthUiState, config: AppConfig, viewModel: AuthViewModel, mode: HubMode = HubMode.Account) {
    if (mode == HubMode.Settings) {
        SettingsOverview(state, viewModel)
        return
    }
    val scope = rememberCoroutineScope()
    val confirmLogout = remember { mutableStateOf(false) }
    val moreOpen = remember { mutableStateOf(false) }
    val confirmLogoutAll = remember { mutableStateOf(false) }
    val deleteAsk = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val accountRows = remember { AccountHubContent(confirmLogout, moreOpen, confirmLogoutAll, deleteAsk) }

    val brand = MaterialTheme.colorScheme.primary
    val ink = MaterialTheme.colorScheme.onBackground
    val muted = ink.copy(alpha = 0.62f)
    BackHandler(onBack = viewModel::goBack)
    Box(Modifier.fillMaxSize()) {
        // The hub's rows come first, the account's identity, profile and shortcuts after them.
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp)
                .padding(top = 28.dp, bottom = 106.dp)
                .verticalScroll(rememberScrollState())
        ) {
            Text("حسابي", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(16.dp))
            SettingsRow(
                icon = Icons.Rounded.Settings,
                iconTint = TileBlue,
                title = SettingsPage.Hub.title,
                subtitle = "الملف الشخصي، الأمان، الأجهزة، المظهر",
                onClick = viewModel::openSettings,
            )
            // A platform admin's way into the console, behind its 2FA gate.
            if (state.isPlatformAdmin) SettingsRow(
                icon = Icons.Rounded.Shield,
                iconTint = AdminBrand,
                title = "لوحة المنصة",
                subtitle = "المستخدمون، الشبكات، الشحن، الخادم",
                onClick = { viewModel.openAdminTab(PlatformAdminTab.Overview) },
            )
            with(accountRows) { Content() }
            Spacer(Modifier.height(24.dp))
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                AccountIdentity(state.session?.user?.phone.maskAccountPhone(), brand, ink, muted)
            }
            Spacer(Modifier.height(24.dp))
            AccountProfileCard(state, viewModel, ink, muted)
            Spacer(Modifier.height(20.dp))
            AccountSettingsList(brand, ink, viewModel::openNotificationSettings, viewModel::openWallet)
        }
        OutsideBottomNavigation(
            brand = brand,
            muted = muted,
            tab = MainTab.Account,
            onHub = viewModel::openCustomerHub,
            onOperations = viewModel::openOperations,
            onAccount = viewModel::openAccount,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }

    // AccountHubContent only raises the flags; the dialog's confirm runs the action, which resets them.
    if (confirmLogout.value || confirmLogoutAll.value || deleteAsk.value) {
        val close = {
            confirmLogout.value = false
            confirmLogoutAll.value = false
            deleteAsk.value = false
        }
        val (title, text, confirm) = when {
            deleteAsk.value -> Triple(
                "حذف الحساب نهائياً؟",
                "بيتحذف حسابك وما تقدر تدخل فيه مرة ثانية، ويخرج من كل أجهزتك. هذا الإجراء ما له تراجع.",
                "حذف",
            )
            confirmLogoutAll.value -> Triple(
                "الخروج من كل الأجهزة؟",
                "ستحتاج لتسجيل الدخول من جديد على كل أجهزتك، بما فيها هذا الجوال.",
                "خروج",
            )
            else -> Triple("تسجيل الخروج؟", "ستحتاج لتسجيل الدخول من جديد على هذا الجوال.", "خروج")
        }
        AlertDialog(
            onDismissRequest = { if (!busy.value) close() },
            title = { Text(title) },
            text = { Text(text) },
            confirmButton = {
                Button(
                    onClick = { SettingsHubAuthAction(scope, confirmLogout, confirmLogoutAll, viewModel, deleteAsk, moreOpen, busy) {}() },
                    enabled = !busy.value,
                    colors = ButtonDefaults.buttonColors(containerColor = TileRed, contentColor = Color.White),
                ) { Text(confirm) }
            },
            dismissButton = { TextButton(onClick = close, enabled = !busy.value) { Text("إلغاء") } },
        )
    }
}

/**
 * The confirm of the hub's dialog: signs out this device or every device, or deletes the account,
 * as the raised flag says; then every flag is lowered and [onDone] runs.
 */
internal fun runSettingsHubAuthAction(
    scope: CoroutineScope,
    confirmLogout: MutableState<Boolean>,
    confirmLogoutAll: MutableState<Boolean>,
    model: AuthViewModel,
    deleteAsk: MutableState<Boolean>,
    moreOpen: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    onDone: () -> Unit,
): Any = scope.launch {
    busy.value = true
    when {
        deleteAsk.value -> model.deleteAccount()
        else -> model.logout(logoutFromAllDevices = confirmLogoutAll.value)
    }
    busy.value = false
    confirmLogout.value = false
    confirmLogoutAll.value = false
    deleteAsk.value = false
    moreOpen.value = false
    onDone()
}

/** The settings overview: a search over the pages, their rows, and the open page. */
@Composable
private fun SettingsOverview(state: AuthUiState, viewModel: AuthViewModel) {
    var page by rememberSaveable { mutableStateOf(SettingsPage.Hub) }
    var query by rememberSaveable { mutableStateOf("") }
    BackHandler(enabled = page != SettingsPage.Hub) { page = SettingsPage.Hub }
    val back = { if (page != SettingsPage.Hub) page = SettingsPage.Hub else viewModel.goBack() }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 24.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = back) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "رجوع") }
            Spacer(Modifier.width(6.dp))
            Text(page.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.ExtraBold)
        }
        Spacer(Modifier.height(16.dp))
        when (page) {
            SettingsPage.Hub -> {
                AppTextField(query, { query = it.take(40) }, "ابحث في الإعدادات")
                Spacer(Modifier.height(12.dp))
                val entries = settingEntries(state) { page = it }
                val words = query.trim().split(' ').filter { it.isNotBlank() }
                entries.filter { e -> words.all { w -> listOfNotNull(e.title, e.subtitle, e.keywords).any { it.contains(w) } } }
                    .forEach { e ->
                        SettingsRow(icon = e.icon, iconTint = e.tint, title = e.title, subtitle = e.subtitle, value = e.value, onClick = e.onClick)
                    }
            }
            SettingsPage.Profile -> ProfilePage(state, viewModel)
            SettingsPage.Password -> PasswordPage(viewModel) { page = SettingsPage.Hub }
            SettingsPage.Security -> SecurityPage(viewModel)
            SettingsPage.Devices -> DevicesPage(viewModel)
            SettingsPage.Appearance -> AppearancePage()
            SettingsPage.Permissions -> PermissionsPage()
            SettingsPage.Support -> SupportPage(viewModel)
            SettingsPage.About -> AboutPage(viewModel)
        }
    }
}

private fun settingEntries(state: AuthUiState, open: (SettingsPage) -> Unit): List<SettingEntry> = listOf(
    SettingEntry(Icons.Rounded.Person, TileBlue, SettingsPage.Profile.title, state.profileFullName.ifBlank { null },
        "الاسم المحافظة المديرية المنطقة بياناتي", onClick = { open(SettingsPage.Profile) }),
    SettingEntry(Icons.Rounded.Key, TileGray, SettingsPage.Password.title, "غيّر كلمة مرور حسابك",
        "كلمة السر تغيير", onClick = { open(SettingsPage.Password) }),
    SettingEntry(Icons.Rounded.Shield, TileGreen, SettingsPage.Security.title, "الرمز الشخصي، قفل التطبيق",
        "رمز PIN قفل بصمة حماية لقطة الشاشة", onClick = { open(SettingsPage.Security) }),
    SettingEntry(Icons.Rounded.PhoneAndroid, TileBlue, SettingsPage.Devices.title, "الجلسات وجوالات الدفع",
        "جهاز جلسة خروج اعتماد", onClick = { open(SettingsPage.Devices) }),
    SettingEntry(Icons.Rounded.Palette, TileGray, SettingsPage.Appearance.title, "السمة وحجم الخط",
        "داكن فاتح ليلي خط نص", value = when (AppSettings.themeMode) {
            ThemeMode.System -> "تلقائي"
            ThemeMode.Light -> "فاتح"
            ThemeMode.Dark -> "داكن"
        }, onClick = { open(SettingsPage.Appearance) }),
    SettingEntry(Icons.Rounded.NotificationsActive, TileGreen, SettingsPage.Permissions.title, "التنبيهات وأذوناتها",
        "إشعارات أذونات تنبيه", onClick = { open(SettingsPage.Permissions) }),
    SettingEntry(Icons.Rounded.SupportAgent, TileBlue, SettingsPage.Support.title, "تواصل مع الدعم الفني",
        "مساعدة واتساب اتصال", onClick = { open(SettingsPage.Support) }),
    SettingEntry(Icons.Rounded.Info, TileGray, SettingsPage.About.title, updateRowSubtitle(),
        "الإصدار تحديث ذاكرة مؤقتة", value = updateBadge()?.versionName, onClick = { open(SettingsPage.About) }),
)

/** One hub row: a tinted icon tile, the title (red when [danger]), an optional subtitle and value. */
@Composable
internal fun SettingsRow(
    icon: ImageVector,
    iconTint: Color,
    title: String,
    subtitle: String?,
    danger: Boolean = false,
    showChevron: Boolean = true,
    value: String? = null,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowTile(icon, iconTint)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = if (danger) TileRed else MaterialTheme.colorScheme.onBackground,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            if (subtitle != null) {
                Text(subtitle, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f), fontSize = 13.sp)
            }
        }
        if (value != null) Text(value, color = iconTint, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        if (showChevron) {
            Icon(
                Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.4f),
            )
        }
    }
}

/** A row's icon on a soft tile of its colour. */
@Composable
internal fun RowTile(icon: ImageVector, tint: Color) {
    Box(
        Modifier
            .size(38.dp)
            .background(tint.copy(alpha = 0.14f), RoundedCornerShape(11.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
    }
}

/** The server's words for a failure, else [fallback]. */
internal fun Throwable.apiMessage(fallback: String): String = toUserFacingError(fallback)

internal fun Throwable.apiText(fallback: String): String = apiMessage(fallback)

/** An ISO time as a short Arabic date in Aden's time, or the text itself when it doesn't parse. */
internal fun fmtDate(iso: String): String = runCatching {
    OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.of("Asia/Aden"))
        .format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale("ar")))
}.getOrDefault(iso)

/** The bytes of every file under the app's cache. */
internal fun cacheBytes(context: android.content.Context): Long =
    context.cacheDir.walkTopDown().filter(IsFileFunction).sumOf(File::length)
