/*
 * Builds the account page in Jetpack Compose: a scrolling column with a logo, the masked phone
 * identity, an editable profile card, a settings list and a logout row, with a bottom navigation
 * bar laid over it. Every user action goes to AuthViewModel, including navigation, logout, profile
 * loading and saving. The screen reads its data from the AuthUiState passed in, so after a save
 * the card shows new values only once the model publishes a new state. The profile card keeps its
 * own short-lived edit state (typed name, picked governorate and district), which overrides the
 * saved values until the form is toggled or saved. Icons are drawn on Canvas with coordinates
 * given as fractions of the canvas size, so each glyph scales with the size its modifier gives it.
 */
package com.velvinor.hotspot.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.MarkEmailRead
import androidx.compose.material.icons.outlined.RuleFolder
import androidx.compose.material.icons.outlined.SettingsEthernet
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material.icons.outlined.WifiTethering
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.components.AppTextField
import kotlin.math.abs

// Root of the account page: back handler, themed surface, tab swipe area, scrolling
// profile column and the bottom navigation, which is hidden while the keyboard is open.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AccountScreen(state: AuthUiState, config: AppConfig, model: AuthViewModel) {
    // Theme colours are resolved once here and passed down as parameters; muted is onBackground at
    // 62% alpha and is used for secondary text and inactive navigation items.
    val brand = MaterialTheme.colorScheme.primary
    val deepBrand = MaterialTheme.colorScheme.onBackground
    val muted = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.62f)
    val background = MaterialTheme.colorScheme.background
    val session = state.session
    // session and its user may be null; the nullable receiver of maskAccountPhone turns that case
    // into its placeholder text instead of failing.
    val maskedPhone = session?.user?.phone.maskAccountPhone()

    // System back goes to the view model's goBack while this composable is in the composition.
    BackHandler(onBack = model::goBack)

    Surface(modifier = Modifier.fillMaxSize(), color = background) {
        // The swipe modifier sits on the outer Box, so horizontal drags anywhere on the page,
        // including over the scrolling column, feed the tab swipe detector.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .accountTabSwipeNavigation(
                    onHome = model::openCustomerHub,
                    onOperations = model::openOperations,
                    onAccount = model::openAccount
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // The 106dp bottom padding keeps the last rows reachable above the navigation bar,
            // which is drawn over the bottom of the same Box rather than beside it.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 28.dp)
                    .padding(top = 38.dp, bottom = 106.dp)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                AccountHeaderLogo(color = brand)
                Spacer(Modifier.height(22.dp))
                Text(
                    text = "حسابي",
                    modifier = Modifier.fillMaxWidth(),
                    color = deepBrand,
                    fontSize = 34.sp,
                    lineHeight = 42.sp,
                    letterSpacing = 0.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Start
                )
                Spacer(Modifier.height(34.dp))
                // Only the masked form of the phone is passed down; the raw number from the
                // session is not handed to any child.
                AccountIdentity(
                    phone = maskedPhone,
                    color = brand,
                    textColor = deepBrand,
                    muted = muted
                )
                Spacer(Modifier.height(30.dp))
                AccountProfileCard(
                    state = state,
                    viewModel = model,
                    deepBrand = deepBrand,
                    muted = muted
                )
                Spacer(Modifier.height(30.dp))
                AccountSettingsList(
                    brand = brand,
                    textColor = deepBrand,
                    onNotificationsClick = model::openNotificationSettings,
                    onWalletClick = model::openWallet
                )
                Spacer(Modifier.height(26.dp))
                // The logout call always passes false for logoutFromAllDevices.
                AccountLogoutRow(onClick = { model.logout(logoutFromAllDevices = false) })
            }
            // isImeVisible is the experimental API that the OptIn annotation covers. Reading it
            // during composition makes the screen recompose when the keyboard opens or closes, so
            // the bar disappears while the profile name field is being typed into and returns
            // afterwards.
            val isKeyboardVisible = WindowInsets.isImeVisible
            if (!isKeyboardVisible) {
                // MainTab.Account marks the account entry as the selected tab.
                OutsideBottomNavigation(
                    brand = brand,
                    muted = muted,
                    tab = MainTab.Account,
                    onHub = model::openCustomerHub,
                    onOperations = model::openOperations,
                    onAccount = model::openAccount,
                    modifier = Modifier.align(Alignment.BottomCenter)
                )
            }
        }
    }
}

// Account settings list: a column of setting rows separated by dividers. The wallet
// and notification rows are wired to their click callbacks; the rest are placeholders.
@Composable
internal fun AccountSettingsList(
    brand: Color,
    textColor: Color,
    onNotificationsClick: () -> Unit,
    onWalletClick: () -> Unit,
) {
    // Every row is followed by a divider, including the last one, so the list ends with a rule
    // above the logout row.
    Column(modifier = Modifier.fillMaxWidth()) {
        AccountSettingRow(
            title = "المحفظة",
            icon = {
                Icon(
                    Icons.Rounded.AccountBalanceWallet,
                    contentDescription = null,
                    tint = brand,
                    modifier = Modifier.size(28.dp),
                )
            },
            brand = brand,
            textColor = textColor,
            onClick = onWalletClick,
        )
        AccountDivider()
        AccountSettingRow(
            title = "إعدادات التنبيهات",
            icon = { AccountBellGlyph(brand, Modifier.size(30.dp)) },
            brand = brand,
            textColor = textColor,
            onClick = onNotificationsClick,
        )
        AccountDivider()
        // Disabled rows dim their glyph to half the brand alpha, matching the dimmed label colour
        // that AccountSettingRow picks when enabled is false.
        AccountSettingRow(
            title = "بيانات الحساب",
            icon = {
                AccountPersonGlyph(brand.copy(alpha = 0.5f), Modifier.size(30.dp))
            },
            brand = brand,
            textColor = textColor,
            enabled = false,
            badge = "قريباً",
            onClick = {},
        )
        AccountDivider()
        AccountSettingRow(
            title = "الأجهزة المرتبطة",
            icon = {
                DeviceGlyph(brand.copy(alpha = 0.5f), Modifier.size(30.dp))
            },
            brand = brand,
            textColor = textColor,
            enabled = false,
            badge = "قريباً",
            onClick = {},
        )
        AccountDivider()
        AccountSettingRow(
            title = "الخصوصية والدعم",
            icon = {
                PrivacyGlyph(brand.copy(alpha = 0.5f), Modifier.size(30.dp))
            },
            brand = brand,
            textColor = textColor,
            enabled = false,
            badge = "قريباً",
            onClick = {},
        )
        AccountDivider()
    }
}

// Setting row: a leading chevron when enabled or a pill badge otherwise, then the label and an icon.
@Composable
internal fun AccountSettingRow(
    title: String,
    icon: @Composable () -> Unit,
    brand: Color,
    textColor: Color,
    enabled: Boolean = true,
    badge: String? = null,
    onClick: () -> Unit
) {
    // Disabled rows draw their label in the text colour at 52% alpha.
    val labelColor = if (enabled) textColor else textColor.copy(alpha = 0.52f)
    // The row is forced left-to-right, so the chevron or badge always sits at the physical left
    // and the label and icon at the right, whatever the app's layout direction. Only the label is
    // switched back to right-to-left further down.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // Only an enabled row gets a clickable modifier, so disabled rows ignore taps and show no
        // ripple even though an onClick is still passed.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(86.dp)
                .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A disabled row with a null badge shows nothing before the spacer.
            if (enabled) {
                AccountBackChevron(
                    color = brand,
                    modifier = Modifier.size(28.dp)
                )
            } else if (badge != null) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(brand.copy(alpha = 0.14f))
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = badge,
                        color = brand,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 18.sp
                    )
                }
            }
            // The weighted spacer takes all remaining width and pushes the label and icon to the
            // right edge.
            Spacer(modifier = Modifier.weight(1f))
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                AccountSettingRowLabel(label = title, color = labelColor)
            }
            Spacer(Modifier.width(18.dp))
            // A 56dp box with a 56dp corner radius renders as a circle at 14% brand alpha; the
            // icon lambda sets its own size inside it.
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(56.dp))
                    .background(brand.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center
            ) {
                icon()
            }
        }
    }
}

@Composable
private fun AccountSettingRowLabel(label: String, color: Color) {
    // The label is capped at one line and ellipsized, and End alignment keeps it against the icon
    // side of the row.
    Column(
        modifier = Modifier,
        horizontalAlignment = Alignment.End
    ) {
        Text(
            text = label,
            color = color,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Navigation entry, 78 by 92 dp: a 4dp indicator bar at the top, then the icon and the label. The
 * icon lambda receives the tint, which is activeColor when selected and inactiveColor otherwise,
 * and the label uses the same tint plus a bolder weight when selected.
 */
@Composable
internal fun AccountNavItem(
    label: String,
    selected: Boolean,
    activeColor: Color,
    inactiveColor: Color,
    onClick: () -> Unit,
    icon: @Composable (Color) -> Unit,
) {
    val tone = if (selected) activeColor else inactiveColor
    Column(
        modifier = Modifier
            .width(78.dp)
            .height(92.dp)
            .clip(RoundedCornerShape(20.dp))
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The indicator is always laid out and only its colour changes, so selected and unselected
        // items keep the same height and their icons line up.
        Box(
            modifier = Modifier
                .width(52.dp)
                .height(4.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(if (selected) activeColor else Color.Transparent),
        )
        Spacer(Modifier.height(18.dp))
        icon(tone)
        Spacer(Modifier.height(8.dp))
        Text(
            text = label,
            color = tone,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            letterSpacing = 0.sp,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
        )
    }
}

/**
 * Horizontal swipe detector for the account page. Drag deltas are summed into totalDrag during a
 * gesture and judged only when the finger lifts. A gesture shorter than 72dp in either direction
 * does nothing, and the sum is reset after every end or cancel so one gesture never carries into
 * the next.
 */
internal fun Modifier.accountTabSwipeNavigation(
    onHome: () -> Unit,
    onOperations: () -> Unit,
    onAccount: () -> Unit,
): Modifier = pointerInput(Unit) {
    var totalDrag = 0f
    // The threshold is converted to pixels inside the pointer scope so it follows screen density;
    // dragAmount is in pixels as well.
    val threshold = 72.dp.toPx()
    detectHorizontalDragGestures(
        onDragEnd = {
            if (abs(totalDrag) >= threshold) {
                val destinations = listOf(onHome, onOperations, onAccount)
                // The account tab is the last destination, so swipes move relative to it.
                val currentIndex = destinations.lastIndex
                // Worked case: the current index is fixed at 2. A leftward swipe (negative total)
                // gives 3, which is clamped back to 2 and equals the current index, so nothing is
                // called. A rightward swipe gives 1 and invokes onOperations. The onHome and
                // onAccount entries are therefore not reached from this code.
                val nextIndex = if (totalDrag < 0f) {
                    (currentIndex + 1).coerceAtMost(destinations.lastIndex)
                } else {
                    (currentIndex - 1).coerceAtLeast(0)
                }
                // The guard skips the call whenever the clamped index lands on the current tab.
                if (nextIndex != currentIndex) destinations[nextIndex]()
            }
            totalDrag = 0f
        },
        onDragCancel = { totalDrag = 0f },
        onHorizontalDrag = { _, dragAmount ->
            totalDrag += dragAmount
        },
    )
}

@Composable
internal fun AccountDivider() {
    // Draws a 1dp full-width rule in the theme outline colour at 48% alpha.
    Box(Modifier.fillMaxWidth().height(1.dp).background(MaterialTheme.colorScheme.outline.copy(alpha = .48f)))
}

/**
 * Masks a phone number for display. Non-digits are stripped first, so plus signs, spaces and
 * dashes don't count, and fewer than 9 digits gives fixed placeholder text. A leading 967 is
 * dropped only when there are at least 12 digits, so a 9-digit number that starts with 967 is kept
 * whole. Example: "+967 777-123-456" gives digits 967777123456, core 777123456 and the result
 * "+967 777 *** 456".
 */
fun String?.maskAccountPhone(): String {
    val digits = orEmpty().filter(Char::isDigit)
    if (digits.length < 9) return "رقم غير متاح"
    val coreDigits = when {
        digits.startsWith("967") && digits.length >= 12 -> digits.drop(3)
        else -> digits
    }
    // Only the first three and last three core digits are shown, and the middle is always three
    // asterisks whatever its real length; for example, the 10-digit core 7771234567 shows as 777
    // *** 567.
    return "+967 ${coreDigits.take(3).ifBlank { "777" }} *** ${coreDigits.takeLast(3).ifBlank { "183" }}"
}

/**
 * Draws the logo mark: two arcs over a dot, then a curved stroke below them. Arc angles run
 * clockwise from the 3 o'clock direction, so 205 to 335 degrees spans the top. Stroke widths are
 * fractions of the canvas width, not dp values, so line thickness scales with the mark's size.
 */
@Composable
internal fun AccountVelvinorMark(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val s = size.width
        val h = size.height
        val stroke = s * .10f
        drawArc(color, 205f, 130f, false, topLeft = Offset(s * .13f, h * .04f), size = Size(s * .74f, h * .42f), style = Stroke(stroke, cap = StrokeCap.Round))
        drawArc(color, 210f, 120f, false, topLeft = Offset(s * .28f, h * .22f), size = Size(s * .44f, h * .28f), style = Stroke(stroke, cap = StrokeCap.Round))
        drawCircle(color, radius = s * .055f, center = Offset(s * .5f, h * .48f))
        // The lower path chains three cubic curves and a final line and is stroked, not filled,
        // with a heavier width of 12% of the canvas width.
        val head = Path().apply {
            moveTo(s * .70f, h * .66f)
            cubicTo(s * .58f, h * .56f, s * .38f, h * .58f, s * .36f, h * .72f)
            cubicTo(s * .34f, h * .84f, s * .48f, h * .86f, s * .58f, h * .86f)
            cubicTo(s * .70f, h * .86f, s * .70f, h * .98f, s * .55f, h * .98f)
            lineTo(s * .34f, h * .98f)
        }
        drawPath(head, color, style = Stroke(s * .12f, cap = StrokeCap.Round))
    }
}

// Custom vector glyphs (drawn on Canvas)
// ─────────────────────────────────────────────────────────────

@Composable
internal fun DeviceGlyph(c: Color, modifier: Modifier = Modifier) {
    // Outlined phone shape: a rounded rectangle 40% wide and 76% tall, centred horizontally, with
    // a small filled dot near its bottom. The stroke is a fixed 2.4dp, so the outline stays thin
    // at any size.
    Canvas(modifier) {
        val w = size.width; val h = size.height
        val s = 2.4f.dp.toPx()
        // display panel
        drawRoundRect(c,
            topLeft = Offset(w * 0.30f, h * 0.12f),
            size = Size(w * 0.40f, h * 0.76f),
            cornerRadius = CornerRadius(w * 0.06f, w * 0.06f),
            style = Stroke(s, cap = StrokeCap.Round))
        // home button
        drawCircle(c, radius = w * 0.025f, center = Offset(w * 0.5f, h * 0.78f))
    }
}

/**
 * Contrast glyph: a stroked ring plus a filled half-disc from 90 to 270 degrees, which covers the
 * left half because angles run clockwise from 3 o'clock. The fill's bounding box, 0.16 to 0.84 of
 * the width, matches the ring's radius of 0.34.
 */
@Composable
private fun AppearanceGlyph(c: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val w = size.width; val h = size.height
        val s = 2.4f.dp.toPx()
        // half moon / contrast circle
        drawCircle(c, radius = w * 0.34f, center = Offset(w * 0.5f, h * 0.5f), style = Stroke(s))
        drawArc(c, startAngle = 90f, sweepAngle = 180f, useCenter = true,
            topLeft = Offset(w * 0.16f, h * 0.16f),
            size = Size(w * 0.68f, h * 0.68f))
    }
}

/**
 * Headset glyph: a 130-degree arc across the top, two short vertical earpiece lines at 22% and 78%
 * of the width, and a diagonal mic line at the lower right, all drawn with a 2.4dp round-capped
 * stroke.
 */
@Composable
internal fun SupportGlyph(c: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val w = size.width; val h = size.height
        val s = 2.4f.dp.toPx()
        // headset band
        drawArc(c, startAngle = 205f, sweepAngle = 130f, useCenter = false,
            topLeft = Offset(w * 0.18f, h * 0.16f),
            size = Size(w * 0.64f, h * 0.58f),
            style = Stroke(s, cap = StrokeCap.Round))
        // earpieces
        drawLine(c, Offset(w * 0.22f, h * 0.50f), Offset(w * 0.22f, h * 0.68f),
            strokeWidth = s, cap = StrokeCap.Round)
        drawLine(c, Offset(w * 0.78f, h * 0.50f), Offset(w * 0.78f, h * 0.68f),
            strokeWidth = s, cap = StrokeCap.Round)
        // mic
        drawLine(c, Offset(w * 0.62f, h * 0.82f), Offset(w * 0.76f, h * 0.70f),
            strokeWidth = s, cap = StrokeCap.Round)
    }
}

/**
 * Shield with a padlock. The closed shield path runs from the top point down the right side,
 * curves to a bottom point at 92% of the height, then climbs back up the left side. Inside it sit
 * a small rounded lock body and a shackle arc from 200 to 340 degrees, which is the upper part of
 * its oval.
 */
@Composable
internal fun PrivacyGlyph(c: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val w = size.width; val h = size.height
        val s = 2.4f.dp.toPx()
        val shield = Path().apply {
            moveTo(w * 0.5f, h * 0.1f)
            lineTo(w * 0.78f, h * 0.22f)
            lineTo(w * 0.78f, h * 0.48f)
            cubicTo(w * 0.78f, h * 0.7f, w * 0.64f, h * 0.84f, w * 0.5f, h * 0.92f)
            cubicTo(w * 0.36f, h * 0.84f, w * 0.22f, h * 0.7f, w * 0.22f, h * 0.48f)
            lineTo(w * 0.22f, h * 0.22f)
            close()
        }
        drawPath(shield, c, style = Stroke(s, cap = StrokeCap.Round))
        drawRoundRect(c, Offset(w * 0.39f, h * 0.45f), Size(w * 0.22f, h * 0.2f),
            CornerRadius(w * 0.03f, w * 0.03f), style = Stroke(s, cap = StrokeCap.Round))
        drawArc(c, startAngle = 200f, sweepAngle = 140f, useCenter = false,
            topLeft = Offset(w * 0.4f, h * 0.32f), size = Size(w * 0.2f, h * 0.22f),
            style = Stroke(s, cap = StrokeCap.Round))
    }
}

/**
 * Door and arrow glyph: a rounded door frame on the left and an arrow whose shaft starts inside
 * the frame at 52% of the width. All three arrow strokes end on the shared apex at 86%, so the
 * head meets the shaft exactly; the 2.5dp stroke is slightly heavier than the other glyphs.
 */
@Composable
internal fun LogoutGlyph(c: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val w = size.width; val h = size.height
        val s = 2.5f.dp.toPx()
        // door frame
        drawRoundRect(c, Offset(w * 0.18f, h * 0.2f), Size(w * 0.38f, h * 0.6f),
            CornerRadius(w * 0.05f, w * 0.05f), style = Stroke(s, cap = StrokeCap.Round))
        // arrow
        val apex = Offset(w * 0.86f, h * 0.5f)
        drawLine(c, Offset(w * 0.52f, h * 0.5f), apex, strokeWidth = s, cap = StrokeCap.Round)
        drawLine(c, Offset(w * 0.72f, h * 0.34f), apex, strokeWidth = s, cap = StrokeCap.Round)
        drawLine(c, Offset(w * 0.72f, h * 0.66f), apex, strokeWidth = s, cap = StrokeCap.Round)
    }
}

// Profile card: shows the saved name and location, and switches to an edit form with location pickers.
@Composable
fun AccountProfileCard(state: AuthUiState, viewModel: AuthViewModel, deepBrand: Color, muted: Color) {
    // Governorates and the profile are requested when the card enters composition.
    // LaunchedEffect(Unit) does not rerun on recomposition, only if the card leaves and re-enters
    // the composition.
    LaunchedEffect(Unit) { viewModel.loadGovernorates(); viewModel.loadProfile() }
    var editing by remember { mutableStateOf(false) }
    // The typed name is keyed on the saved name, so a new profileFullName from loadProfile resets
    // the field and discards unsaved typing; a null saved name starts the field empty.
    var name by remember(state.profileFullName) { mutableStateOf(state.profileFullName ?: "") }
    // gov and district hold picks made in this edit session only. Null means nothing new was
    // picked, and display then falls back to the saved names from state.
    var gov by remember { mutableStateOf<LocationOption?>(null) }
    var district by remember { mutableStateOf<LocationOption?>(null) }
    val govName = gov?.name ?: state.profileGovernorateName
    // The saved district only applies while no new governorate has been picked.
    val districtName = district?.name ?: if (gov != null) null else state.profileDistrictName
    // Blank parts are dropped before joining, so the line shows both parts joined by a dash, just
    // one of them, or an empty string that the view branch turns into the placeholder.
    val profileLocation = listOfNotNull(govName?.takeIf { it.isNotBlank() }, districtName?.takeIf { it.isNotBlank() }).joinToString(" - ")
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)) {
        Column(Modifier.fillMaxWidth().padding(18.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // Toggling edit mode either way clears the picked governorate and district but
                // leaves the typed name untouched.
                Text(if (editing) "إلغاء" else "تعديل", Modifier.clickable { editing = !editing; gov = null; district = null }, color = MaterialTheme.colorScheme.primary, fontSize = 14.sp)
                Text("بياناتي", color = deepBrand, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            if (!editing) {
                Spacer(Modifier.height(10.dp))
                AccountProfileLine("الاسم", state.profileFullName, muted, deepBrand)
                Spacer(Modifier.height(8.dp))
                AccountProfileLine("المنطقة", profileLocation.takeIf { it.isNotBlank() }, muted, deepBrand)
            } else {
                Spacer(Modifier.height(12.dp))
                // Input is cut to 120 characters on every change, so pasted longer text keeps only
                // its first 120.
                AppTextField(name, { name = it.take(120) }, "الاسم")
                Spacer(Modifier.height(10.dp))
                // The governorate picker is enabled once state.governorates is non-empty and shows
                // a loading placeholder before that. Picking one clears any picked district and
                // passes the id and name to selectGovernorate.
                LocationPickerField("المحافظة", govName, state.governorates.isNotEmpty(), "جارٍ التحميل…", options = state.governorates.map { LocationOption(it.id, it.name) }, onSelect = { selected -> gov = selected; district = null; viewModel.selectGovernorate(selected.id, selected.name) })
                Spacer(Modifier.height(10.dp))
                // The district picker needs both a governorate picked in this session and a
                // non-empty districts list. Its placeholder asks for a governorate first when none
                // is picked and shows loading otherwise.
                val districtEnabled = state.districts.isNotEmpty() && gov != null
                val districtPlaceholder = if (gov == null) "اختر المحافظة أولاً" else "جارٍ التحميل…"
                LocationPickerField("المدينة / المديرية", districtName, districtEnabled, districtPlaceholder, options = state.districts.map { LocationOption(it.id, it.name) }, onSelect = { district = it })
                Spacer(Modifier.height(14.dp))
                // Save sends the trimmed name with the picked ids, which are null when nothing new
                // was picked, and leaves edit mode at once without waiting for the result. The
                // button is disabled while state.isLoading is true.
                Button(onClick = { viewModel.saveProfile(name.trim(), gov?.id, district?.id); editing = false }, Modifier.fillMaxWidth(), enabled = !state.isLoading) { Text("حفظ") }
            }
        }
    }
}

private fun readBooleanState(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStringState(state: MutableState<String>): String = state.value

private fun writeStringState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readLocationState(state: MutableState<LocationOption>): LocationOption = state.value

private fun writeLocationState(state: MutableState<LocationOption>, value: LocationOption) {
    state.value = value
}

@Composable
internal fun AccountProfileLine(
    label: String,
    value: String?,
    labelColor: Color,
    valueColor: Color,
) {
    // A missing or blank value shows a placeholder in the label colour.
    val display = value?.takeIf { it.isNotBlank() } ?: "\u0644\u0645 \u064a\u064f\u062d\u062f\u064e\u0651\u062f"
    val displayColor = if (value.isNullOrBlank()) labelColor else valueColor

    // The value comes first and the label second, pushed to opposite edges of the row by
    // SpaceBetween.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(text = display, color = displayColor, fontSize = 15.sp)
        Text(text = label, color = labelColor, fontSize = 13.sp)
    }
}

private fun readSelectedLocation(state: MutableState<LocationOption>): LocationOption {
    return state.value
}

private fun writeSelectedLocation(state: MutableState<LocationOption>, option: LocationOption) {
    state.value = option
}

/**
 * Draws the logo at a fixed 72dp.
 */
@Composable
internal fun AccountHeaderLogo(color: Color) {
    AccountVelvinorMark(color = color, modifier = Modifier.size(72.dp))
}

/**
 * Avatar figure, 58% of the width and centred: an upper half-arc from 180 to 360 degrees above a
 * horizontal line at 28% of the height, and a lower half-arc from 0 to 180 degrees hanging below
 * that line. The stroke is a heavier fixed 5.2dp.
 */
@Composable
private fun AccountAvatarGlyph(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val stroke = 5.2.dp.toPx()
        val lineWidth = size.width * 0.58f
        val left = (size.width - lineWidth) / 2f
        val top = size.height * 0.28f
        drawArc(
            color = color,
            startAngle = 180f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset(left, top - size.width * 0.14f),
            size = Size(lineWidth, size.width * 0.34f),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
        drawLine(
            color = color,
            start = Offset(left, top),
            end = Offset(left + lineWidth, top),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        drawArc(
            color = color,
            startAngle = 0f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset(left, top),
            size = Size(lineWidth, size.height * 0.52f),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
    }
}

@Composable
internal fun AccountIdentity(phone: String, color: Color, textColor: Color, muted: Color) {
    // Stacks the avatar circle, a fixed title and the masked phone, all centred; the avatar disc
    // is 112dp with a matching corner radius, so it renders as a circle.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(112.dp)
                .clip(RoundedCornerShape(112.dp))
                .background(color.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            AccountAvatarGlyph(color = color, modifier = Modifier.size(62.dp))
        }
        Spacer(Modifier.height(22.dp))
        Text(
            "حساب إشعار",
            color = textColor,
            fontSize = 28.sp,
            lineHeight = 36.sp,
            letterSpacing = 0.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        // The phone number is always laid out left-to-right.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Text(
                phone,
                color = muted,
                fontSize = 20.sp,
                lineHeight = 28.sp,
                letterSpacing = 0.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Tappable settings card whose leading icon is chosen by position. Indexes 0 to 5 map to fixed
 * icons, and any other index, negatives included, falls back to the folder icon. The title takes
 * the remaining width before a trailing auto-mirrored arrow, and colors supplies the accent, text
 * and muted tints.
 */
@Composable
private fun AccountSection(item: String, index: Int, colors: SettingsColors, onClick: () -> Unit) {
    val icon = when (index) {
        0 -> Icons.Outlined.SettingsEthernet
        1 -> Icons.Outlined.WifiTethering
        2 -> Icons.Outlined.Wifi
        3 -> Icons.Outlined.MarkEmailRead
        4 -> Icons.Outlined.Lock
        5 -> Icons.AutoMirrored.Outlined.HelpOutline
        else -> Icons.Outlined.RuleFolder
    }
    AccountSurface(onClick = onClick, colors = colors) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 76.dp)
                .padding(horizontal = 22.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Icon(icon, contentDescription = null, tint = colors.accent, modifier = Modifier.size(30.dp))
            Text(
                text = item,
                color = colors.text,
                fontSize = 19.sp,
                lineHeight = 28.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Start,
                modifier = Modifier.weight(1f),
            )
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = null,
                tint = colors.muted,
                modifier = Modifier.size(26.dp),
            )
        }
    }
}

/**
 * Centred red glyph and label; the whole 70dp-high row is the tap target.
 */
@Composable
internal fun AccountLogoutRow(onClick: () -> Unit) {
    val red = Color(0xFFE94755)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(70.dp)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        LogoutGlyph(red, Modifier.size(28.dp))
        Spacer(Modifier.width(12.dp))
        Text(
            "تسجيل الخروج",
            color = red,
            fontSize = 20.sp,
            lineHeight = 28.sp,
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.sp
        )
    }
}

/**
 * Three-item bar under a divider, with the account item hard-wired as selected; each item only
 * forwards its tap to the callback it is given. The row is at least 104dp high and spreads its
 * items with SpaceAround.
 */
@Composable
internal fun AccountBottomNavigation(
    brand: Color,
    muted: Color,
    onHome: () -> Unit,
    onOperations: () -> Unit,
    onAccount: () -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 8.dp
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            AccountDivider()
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 104.dp)
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.SpaceAround,
                verticalAlignment = Alignment.CenterVertically
            ) {
                AccountNavItem("الرئيسية", selected = false, activeColor = brand, inactiveColor = muted, onClick = onHome) { tint ->
                    AccountHomeGlyph(color = tint)
                }
                AccountNavItem("العمليات", selected = false, activeColor = brand, inactiveColor = muted, onClick = onOperations) { tint ->
                    AccountCardGlyph(color = tint)
                }
                AccountNavItem("حسابي", selected = true, activeColor = brand, inactiveColor = muted, onClick = onAccount) { tint ->
                    AccountPersonGlyph(color = tint)
                }
            }
        }
    }
}

// Private canvas-drawn icon glyphs used on the account screen (back chevron, person,
// bell, home and card).

@Composable
internal fun AccountBackChevron(color: Color, modifier: Modifier = Modifier) {
    // Left-pointing chevron: two round-capped 3dp lines that meet at 36% of the width and half the
    // height.
    Canvas(modifier) {
        val strokeWidth = 3.dp.toPx(); val s = size.width; val h = size.height
        drawLine(color, Offset(s * 0.64f, h * 0.22f), Offset(s * 0.36f, h * 0.50f), strokeWidth, cap = StrokeCap.Round)
        drawLine(color, Offset(s * 0.36f, h * 0.50f), Offset(s * 0.64f, h * 0.78f), strokeWidth, cap = StrokeCap.Round)
    }
}

/**
 * Person glyph: a stroked head circle in the upper third and a 130-degree shoulder arc spanning
 * 205 to 335 degrees of an oval below it.
 */
@Composable
internal fun AccountPersonGlyph(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val stroke = 2.4f.dp.toPx(); val w = size.width; val h = size.height
        drawCircle(color, w * 0.17f, Offset(w * 0.50f, h * 0.28f), style = Stroke(stroke))
        drawArc(
            color, 205f, 130f, false,
            topLeft = Offset(w * 0.19f, h * 0.48f), size = Size(w * 0.62f, h * 0.48f),
            style = Stroke(stroke, cap = StrokeCap.Round)
        )
    }
}

/**
 * Bell glyph. The path starts at the left of the base, runs along it, climbs the right flank in
 * two curves, crosses the dome and comes down the left flank back to the start. A wider base line
 * and a small lower arc from 25 to 155 degrees, for the clapper, are drawn on top.
 */
@Composable
internal fun AccountBellGlyph(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val stroke = 2.4f.dp.toPx(); val w = size.width; val h = size.height
        val bell = Path().apply {
            moveTo(w * 0.28f, h * 0.66f); lineTo(w * 0.72f, h * 0.66f)
            cubicTo(w * 0.66f, h * 0.55f, w * 0.66f, h * 0.42f, w * 0.64f, h * 0.34f)
            cubicTo(w * 0.60f, h * 0.20f, w * 0.40f, h * 0.20f, w * 0.36f, h * 0.34f)
            cubicTo(w * 0.34f, h * 0.42f, w * 0.34f, h * 0.55f, w * 0.28f, h * 0.66f)
        }
        drawPath(bell, color, style = Stroke(stroke, cap = StrokeCap.Round))
        drawLine(color, Offset(w * 0.22f, h * 0.66f), Offset(w * 0.78f, h * 0.66f), stroke, cap = StrokeCap.Round)
        drawArc(
            color, 25f, 130f, false,
            topLeft = Offset(w * 0.40f, h * 0.64f), size = Size(w * 0.20f, h * 0.18f),
            style = Stroke(stroke, cap = StrokeCap.Round)
        )
    }
}

/**
 * House glyph: an open two-segment roof path and a rounded body rectangle. The body's top at 46%
 * of the height overlaps the roof ends at 48%, so the strokes join.
 */
@Composable
internal fun AccountHomeGlyph(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val stroke = 2.4f.dp.toPx(); val w = size.width; val h = size.height
        val roof = Path().apply {
            moveTo(w * 0.18f, h * 0.48f); lineTo(w * 0.50f, h * 0.20f); lineTo(w * 0.82f, h * 0.48f)
        }
        drawPath(roof, color, style = Stroke(stroke, cap = StrokeCap.Round))
        drawRoundRect(
            color, topLeft = Offset(w * 0.28f, h * 0.46f), size = Size(w * 0.44f, h * 0.38f),
            cornerRadius = CornerRadius(w * 0.06f), style = Stroke(stroke, cap = StrokeCap.Round)
        )
    }
}

/**
 * Card glyph: a rounded rectangle with a full-width stripe at 42% of the height and a shorter line
 * below it, stroked at 2.3dp.
 */
@Composable
internal fun AccountCardGlyph(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val stroke = 2.3f.dp.toPx(); val w = size.width; val h = size.height
        drawRoundRect(
            color, topLeft = Offset(w * 0.16f, h * 0.24f), size = Size(w * 0.68f, h * 0.52f),
            cornerRadius = CornerRadius(w * 0.08f), style = Stroke(stroke, cap = StrokeCap.Round)
        )
        drawLine(color, Offset(w * 0.16f, h * 0.42f), Offset(w * 0.84f, h * 0.42f), stroke, cap = StrokeCap.Round)
        drawLine(color, Offset(w * 0.28f, h * 0.60f), Offset(w * 0.48f, h * 0.60f), stroke, cap = StrokeCap.Round)
    }
}
