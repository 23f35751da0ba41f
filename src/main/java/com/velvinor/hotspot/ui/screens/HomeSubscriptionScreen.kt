/*
 * Shows the home (PPPoE) internet screen from the shared AuthUiState and sends every user action
 * to AuthViewModel. HomeSubscriptionScreen picks one of three views. It shows the linking form
 * while linkOpenFor holds the current account list. Otherwise it shows a column with
 * SubscriptionSignIn when there is no subscriptionResult, or the signed-in usage and packages when
 * there is one, followed by the linked accounts. Renewal takes two steps: a package row's button
 * calls askRenewSubscription, and the confirmation dialog is drawn while
 * subscriptionPendingPackage is set. SubscriptionUsage draws both the signed-in account and each
 * linked account, and the network picker filters subscriptionNetworks by name and by placeOf.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.data.model.PppoeAccountSummary
import com.velvinor.hotspot.data.model.SubscriptionNetwork
import com.velvinor.hotspot.data.model.SubscriptionPackage
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.components.AppTextField
import com.velvinor.hotspot.ui.components.CaptchaImage
import com.velvinor.hotspot.ui.shopSubscriptionPrice
import com.velvinor.hotspot.usage.formatBytes

/**
 * Home internet (PPPoE): the subscriber signs in to a network's subscription behind a captcha,
 * sees the account's usage and renews a package; below, the PPPoE accounts linked to the app's
 * user, with the linking form ([PppoeLinkScreen]).
 */
@Composable
fun HomeSubscriptionScreen(state: AuthUiState, config: AppConfig, viewModel: AuthViewModel) {
    // Keyed on Unit, so the load runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadHomeSubscription() }
    // The linking form stays open until the linked accounts reload, which a successful link does.
    val linkOpenFor = remember { mutableStateOf<List<PppoeAccountSummary>?>(null) }
    // The check is identity (===), not equality, so a reload that returns an equal list still
    // closes the form. The starting null never matches, so the form is closed at first. Being
    // plain remember, the open form is forgotten when the screen leaves composition.
    if (linkOpenFor.value === state.pppoeAccounts) {
        // Returning early skips everything below, including the renewal dialog, while the linking
        // form is shown.
        PppoeLinkScreen(state, config, viewModel)
        return
    }
    val brand = MaterialTheme.colorScheme.primary
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        DetailTopBar("الاشتراك المنزلي") { viewModel.goBack() }
        // A null result means no subscription is signed in, so the sign-in form takes the place of
        // usage and packages.
        val result = state.subscriptionResult
        if (result == null) SubscriptionSignIn(state, viewModel, brand)
        else {
            // The result may carry packages without an account, in which case only the packages
            // are listed.
            result.account?.let { SubscriptionUsage(it) }
            Text("تجديد الباقة", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // Each tap hands its package to askRenewSubscription; the confirmation below appears
            // while state.subscriptionPendingPackage is set, and its cancel passes null to the
            // same call.
            result.packages.forEach { pkg -> PackageRow(pkg, brand) { viewModel.askRenewSubscription(pkg) } }
            TextButton(onClick = viewModel::signOutSubscription) { Text("خروج من الاشتراك") }
        }
        Text("اشتراكاتي المربوطة", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        // The empty message and the cards below are not exclusive; an empty list simply draws no
        // cards.
        if (state.pppoeAccounts.isEmpty()) {
            Text("ما عندك اشتراك منزلي مربوط بحسابك.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        state.pppoeAccounts.forEach { SubscriptionUsage(it) }
        // Stores the current list instance itself, which the identity check at the top compares
        // against.
        OutlinedButton(onClick = { linkOpenFor.value = state.pppoeAccounts }, Modifier.fillMaxWidth()) {
            Text("ربط اشتراك بحسابي")
        }
    }
    // Drawn outside the Column so the dialog sits over the whole screen rather than scrolling with
    // it.
    state.subscriptionPendingPackage?.let { pkg ->
        // At a point of sale the shop pays the list price less its subscription margin.
        val margin = state.posDetail?.account?.subscriptionMarginPercent.takeIf { state.posContext != null }
        AlertDialog(
            onDismissRequest = { viewModel.askRenewSubscription(null) },
            title = { Text("تجديد ${pkg.name}") },
            text = {
                Text(
                    "سيُخصم ${shopSubscriptionPrice(pkg.price, margin)} ريال من " +
                        (if (state.posContext != null) "حساب نقطة البيع." else "محفظتك."),
                )
            },
            confirmButton = {
                Button(onClick = viewModel::renewSubscription, enabled = !state.subscriptionRenewing) { Text("تأكيد التجديد") }
            },
            dismissButton = { TextButton(onClick = { viewModel.askRenewSubscription(null) }) { Text("إلغاء") } },
        )
    }
}

/** The network picker, the subscriber's name and password, and the captcha with its answer. */
@Composable
private fun SubscriptionSignIn(state: AuthUiState, viewModel: AuthViewModel, brand: Color) {
    // Name, password and captcha answer use rememberSaveable and so survive a configuration
    // change.
    val username = rememberSaveable { mutableStateOf("") }
    val password = rememberSaveable { mutableStateOf("") }
    val answer = rememberSaveable { mutableStateOf("") }
    // The picker's open flag and search text use plain remember, so they reset when this form
    // leaves composition.
    val pickerOpen = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    Surface(
        onClick = { pickerOpen.value = true },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.55f)),
    ) {
        // Shows the chosen network's name, or the prompt while the name is blank.
        Text(
            state.subscriptionNetworkName.ifBlank { "اختر شبكتك" },
            Modifier.padding(16.dp),
            fontWeight = FontWeight.Bold,
        )
    }
    AppTextField(username.value, { username.value = it }, "اسم المستخدم")
    OutlinedTextField(
        value = password.value,
        onValueChange = { password.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("كلمة المرور") },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
    )
    CaptchaImage(state.subscriptionChallenge, Modifier.padding(top = 4.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) { AppTextField(answer.value, { answer.value = it }, "رمز التحقق") }
        // The answer is cleared together with the new challenge, since a typed answer only fits
        // the image it was read from.
        TextButton(onClick = { answer.value = ""; viewModel.refreshSubscriptionChallenge() }) { Text("رمز جديد") }
    }
    Button(
        onClick = {
            viewModel.signInSubscription(username.value, password.value, answer.value)
            answer.value = ""
        },
        enabled = !state.isLoading,
        modifier = Modifier.fillMaxWidth(),
    ) { Text("دخول") }
    if (pickerOpen.value) {
        // Trimmed once per composition. An empty query shows every network, and otherwise a
        // network passes when the query is a case-sensitive substring of its name or of its
        // placeOf text.
        val q = query.value.trim()
        Dialog(onDismissRequest = { pickerOpen.value = false }) {
            Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.background) {
                // Both query and open are passed as the MutableState objects themselves, so the
                // picker content can change the search text and close the dialog.
                NetworkPickerContent(
                    scheme = MaterialTheme.colorScheme,
                    networks = state.subscriptionNetworks,
                    query = query,
                    shown = state.subscriptionNetworks.filter { q.isEmpty() || q in it.name || q in placeOf(it) },
                    selectedId = state.subscriptionNetworkId,
                    onSelect = viewModel::selectSubscriptionNetwork,
                    brand = brand,
                    open = pickerOpen,
                )
            }
        }
    }
}

/** A PPPoE account: its plan and network, what is left of its data, and until when it runs. */
@Composable
private fun SubscriptionUsage(account: PppoeAccountSummary) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(account.username, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(listOfNotNull(account.planName, account.networkName).joinToString(" · "))
            // Both byte counts arrive as strings; a missing or non-numeric value becomes null.
            val total = account.totalBytes?.toLongOrNull()
            val remaining = account.remainingBytes?.toLongOrNull()
            // A null remaining count shows the unlimited label instead of a size.
            Text("البيانات المتبقية: ${remaining?.let(::formatBytes) ?: "غير محدودة"}")
            // The bar needs a positive total, which rules out dividing by zero. The ratio is
            // clamped to 0..1: 3 000 of 10 000 bytes left gives 0.3, and 12 000 of 10 000 gives 1.
            if (total != null && total > 0 && remaining != null) {
                LinearProgressIndicator(progress = { (remaining.toFloat() / total).coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
            }
            // Only the first ten characters of expiresAt are shown.
            account.expiresAt?.let { Text("ينتهي: ${it.take(10)}", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // Any status other than exactly "active" is shown in the error colour, with its raw
            // value.
            if (account.status != "active") Text("حالة الاشتراك: ${account.status}", color = MaterialTheme.colorScheme.error)
        }
    }
}

/**
 * One renewable package: name, then data, validity and its list price, pkg.price, which may differ
 * from the margin-adjusted amount in the confirmation dialog. The button is disabled when
 * pkg.renewable is false.
 */
@Composable
private fun PackageRow(pkg: SubscriptionPackage, brand: Color, onRenew: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            SubscriptionPackageName(pkg, brand)
            Text("${pkg.data} · ${pkg.validity} · ${pkg.price} ريال", Modifier.fillMaxWidth())
            Button(onClick = onRenew, enabled = pkg.renewable, modifier = Modifier.fillMaxWidth()) { Text("تجديد ${pkg.name}") }
        }
    }
}

/** One network of the picker. */
@Composable
internal fun NetworkRow(network: SubscriptionNetwork, brand: Color, isSelected: Boolean, scheme: androidx.compose.material3.ColorScheme) {
    // The drawing is done by SubscriptionNetworkItemContent; this only builds it from the
    // arguments and renders it.
    SubscriptionNetworkItemContent(network, brand, isSelected, scheme).Content()
}

/** The network's initial on a tinted circle. */
@Composable
internal fun NetworkAvatar(name: String, brand: Color) {
    // A 40dp circle filled with the brand colour at 14% opacity.
    Box(Modifier.size(40.dp).background(brand.copy(alpha = 0.14f), CircleShape), contentAlignment = Alignment.Center) {
        // Leading spaces are trimmed before taking the first character; a blank name leaves the
        // circle empty.
        Text(name.trim().take(1), color = brand, fontWeight = FontWeight.ExtraBold)
    }
}

/** "أمانة العاصمة · السبعين"; blank parts are left out. */
internal fun placeOf(network: SubscriptionNetwork): String =
    listOfNotNull(network.governorateName, network.districtName).filter { it.isNotBlank() }.joinToString(" · ")
