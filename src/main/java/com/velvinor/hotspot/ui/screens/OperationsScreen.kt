/*
 * Shows a filterable list of operations, with an optional sales summary and a bottom navigation
 * bar. OperationsScreen reads everything from AuthUiState and sends every tap to AuthViewModel.
 * Changing the range or scope only writes to state, and that change re-keys a LaunchedEffect which
 * calls refreshOperations, so the list reloads on every filter change. Each entry is drawn by
 * OperationCard, which builds its rows with OperationField and its buttons with OperationAction,
 * and passes timestamps through operationDateText.
 */
package com.velvinor.hotspot.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.data.model.OperationSummary
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.OperationsRange
import com.velvinor.hotspot.ui.OperationsScope
import com.velvinor.hotspot.ui.theme.appear
import java.time.OffsetDateTime
import java.time.ZoneId

/**
 * Holds no state of its own apart from scroll positions: every shown value comes from state and
 * every change goes through viewModel, so the screen recomposes whenever the view model publishes
 * a new AuthUiState.
 */
@Composable
fun OperationsScreen(
    state: AuthUiState,
    config: AppConfig,
    viewModel: AuthViewModel,
) {
    // System back is always intercepted here and handed to goBack, so the view model decides where
    // back leads.
    BackHandler { viewModel.goBack() }
    val brand = MaterialTheme.colorScheme.primary
    val deepBrand = MaterialTheme.colorScheme.onBackground
    val muted = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.62f)
    val backgroundColor = MaterialTheme.colorScheme.background
    // The role is matched as an exact string; when session or user is missing, the ?. chain yields
    // null, which never equals the role, so those users get no scope chips.
    val isNetworkAdmin = state.session?.user?.role == "NETWORK_ADMIN"

    // Keyed on both filters, the effect runs on first composition and again whenever either value
    // changes, so a chip tap only has to update state for a reload to follow; changes to other
    // state fields do not refetch.
    LaunchedEffect(state.operationsRange, state.operationsScope) {
        viewModel.refreshOperations()
    }

    Surface(modifier = Modifier.fillMaxSize(), color = backgroundColor) {
        Box(modifier = Modifier.fillMaxSize()) {
            // The 112.dp bottom padding lets the last card scroll clear of the navigation bar,
            // which is drawn over the bottom of the same Box.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 20.dp)
                    .padding(top = 40.dp, bottom = 112.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                Text(
                    text = "العمليات",
                    color = deepBrand,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Start,
                    lineHeight = 38.sp,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Only network admins can switch between their own operations and the network's
                // sales; other users stay on whatever scope the state already holds.
                if (isNetworkAdmin) {
                    Spacer(modifier = Modifier.height(16.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        OperationsChip("عملياتي", state.operationsScope == OperationsScope.Mine, brand) {
                            viewModel.setOperationsScope(OperationsScope.Mine)
                        }
                        OperationsChip("مبيعات إشعار", state.operationsScope == OperationsScope.Network, brand) {
                            viewModel.setOperationsScope(OperationsScope.Network)
                        }
                    }
                }
                Spacer(modifier = Modifier.height(14.dp))
                // One chip is drawn per OperationsRange constant, in declaration order, with its
                // label taken from the constant; the row scrolls sideways so that more ranges do
                // not squeeze the chips.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                ) {
                    OperationsRange.values().forEach { range ->
                        OperationsChip(range.label, state.operationsRange == range, brand) {
                            viewModel.setOperationsRange(range)
                        }
                    }
                }
                // The summary card needs both the network scope and at least one counted sale, so
                // a count of zero hides it even in that scope.
                if (state.operationsScope == OperationsScope.Network && state.operationsSalesCount > 0) {
                    Spacer(modifier = Modifier.height(16.dp))
                    SalesSummaryCard(
                        count = state.operationsSalesCount,
                        total = state.operationsSalesTotal,
                        brand = brand,
                        deepBrand = deepBrand,
                        muted = muted,
                    )
                }
                Spacer(modifier = Modifier.height(18.dp))
                // The inline loader replaces the list only while nothing is loaded yet. During a
                // refresh with existing items, the old cards stay visible until new data arrives,
                // and an empty result after loading falls through to the empty notice.
                if (state.operationsLoading && state.operations.isEmpty()) {
                    InlineLoadingState(brand, muted, "جاري تحميل العمليات...")
                } else if (state.operations.isEmpty()) {
                    EmptyOperationsNotice(muted)
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Each card is wrapped in appear with its list position; both card
                        // callbacks open the same order by the summary's id.
                        state.operations.forEachIndexed { index, summary ->
                            Box(modifier = Modifier.appear(index = index)) {
                                OperationCard(
                                    summary = summary,
                                    brand = brand,
                                    deepBrand = deepBrand,
                                    muted = muted,
                                    onViewCards = { viewModel.openOperationOrder(summary.id) },
                                    onReceipt = { viewModel.openOperationOrder(summary.id) },
                                )
                            }
                        }
                    }
                }
            }

            // Declared after the scrolling Column, so it is drawn on top of it and stays pinned to
            // the bottom; the Operations tab is marked as current.
            OutsideBottomNavigation(
                brand = brand,
                muted = muted,
                tab = MainTab.Operations,
                onHub = viewModel::openCustomerHub,
                onOperations = viewModel::openOperations,
                onAccount = viewModel::openAccount,
                modifier = Modifier.align(Alignment.BottomCenter),
            )

            // isLoading is a separate flag from operationsLoading; because the overlay is the last
            // child of the Box, it covers both the list and the navigation bar.
            if (state.isLoading) {
                LoadingOverlay()
            }
        }
    }
}

/**
 * Renders one operation as a card with a colored status strip, a title and status badge, labelled
 * detail rows, optional action buttons, and a note for purchases that did not succeed.
 */
@Composable
private fun OperationCard(
    summary: OperationSummary,
    brand: Color,
    deepBrand: Color,
    muted: Color,
    onViewCards: () -> Unit,
    onReceipt: () -> Unit,
) {
    val isSuccess = summary.status == "success"
    // Only "success" and "pending" have their own color and label; any other status string,
    // including unknown ones, is shown as a failure.
    val statusColor = when (summary.status) {
        "success" -> Color(0xFF18A75F)
        "pending" -> Color(0xFFE0A21A)
        else -> Color(0xFFD9524A)
    }
    val statusText = when (summary.status) {
        "success" -> "نجاح"
        "pending" -> "قيد التنفيذ"
        else -> "فشل"
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.55f)),
    ) {
        // IntrinsicSize.Min gives the Row the height of its tallest child, so the 6.dp strip's
        // fillMaxHeight stretches exactly to the card content instead of being unbounded.
        Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
            Box(
                modifier = Modifier
                    .width(6.dp)
                    .fillMaxHeight()
                    .background(statusColor),
            )
            Column(modifier = Modifier.padding(16.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = summary.title,
                        color = deepBrand,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 23.sp,
                    )
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = statusColor.copy(alpha = 0.12f),
                    ) {
                        Text(
                            text = statusText,
                            color = statusColor,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                        )
                    }
                }
                Spacer(modifier = Modifier.height(10.dp))
                OperationField("رقم العملية", summary.reference, muted, deepBrand)
                // Subscriber name, phone and network rows appear only when their values are
                // non-null, so the card height varies between operations.
                summary.subscriberName?.let { name ->
                    OperationField("المشترك", name, muted, deepBrand)
                }
                summary.subscriberPhone?.let { phone ->
                    OperationField("رقم المشترك", phone, muted, deepBrand)
                }
                summary.networkName?.let { OperationField("الشبكة", it, muted, deepBrand) }
                // Only direction "credit" is treated as money added, shown in green with the
                // added-amount label; every other direction uses the deducted-amount label in the
                // normal text color.
                val credit = summary.direction == "credit"
                val amountColor = if (credit) Color(0xFF18A75F) else deepBrand
                OperationField(
                    label = if (credit) "المبلغ المضاف" else "المبلغ المخصوم",
                    value = summary.amount,
                    labelColor = muted,
                    valueColor = amountColor,
                )
                OperationField("التاريخ", operationDateText(summary.createdAt), muted, deepBrand)
                Spacer(modifier = Modifier.height(12.dp))
                // The button row is skipped entirely when neither action is allowed, so no empty
                // spacing is left behind.
                if (summary.canViewCards || summary.canPrintReceipt) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        if (summary.canViewCards) {
                            OperationAction("عرض رقم الكرت", brand, onViewCards)
                        }
                        if (summary.canPrintReceipt) {
                            OperationAction("طباعة السند", brand, onReceipt)
                        }
                    }
                }
                // Any card_purchase that is not "success", whether pending or failed, gets the
                // note that no amount was deducted.
                if (!isSuccess && summary.kind == "card_purchase") {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "لم يُخصم مبلغ هذه العملية.",
                        color = muted,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}

/**
 * Draws one label-value pair on a single row: the label sits at the start edge and the value at
 * the end edge, with 3.dp of vertical spacing between rows.
 */
@Composable
private fun OperationField(
    label: String,
    value: String,
    labelColor: Color,
    valueColor: Color,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = labelColor, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Text(
            text = value,
            color = valueColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Because clickable comes before padding in the modifier chain, the padded area is also tappable,
 * not just the text glyphs.
 */
@Composable
private fun OperationAction(
    label: String,
    brand: Color,
    onClick: () -> Unit,
) {
    Surface(shape = RoundedCornerShape(12.dp), color = brand.copy(alpha = 0.10f)) {
        Text(
            text = label,
            color = brand,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .clickable(onClick = onClick)
                .padding(horizontal = 13.dp, vertical = 8.dp),
        )
    }
}

/**
 * A pill-shaped toggle: when selected it fills with brand and shows white text, otherwise it shows
 * the surface color with onBackground text. It keeps the same outline in both states, so its size
 * does not change.
 */
@Composable
private fun OperationsChip(
    label: String,
    selected: Boolean,
    brand: Color,
    onClick: () -> Unit,
) {
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = if (selected) brand else MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.55f)),
    ) {
        Text(
            text = label,
            color = if (selected) Color(0xFFFFFFFF) else MaterialTheme.colorScheme.onBackground,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 9.dp),
        )
    }
}

/**
 * Shows total exactly as the string it is given, with no number formatting, next to the count of
 * sales.
 */
@Composable
private fun SalesSummaryCard(
    count: Int,
    total: String,
    brand: Color,
    deepBrand: Color,
    muted: Color,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = brand.copy(alpha = 0.14f),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.Top,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(total, color = deepBrand, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                Text("إجمالي المبيعات", color = muted, fontSize = 12.sp)
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(count.toString(), color = deepBrand, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                Text("عملية ناجحة", color = muted, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Fixed 120.dp box, so the empty state keeps the same height as loading finishes or filters
 * change.
 */
@Composable
private fun EmptyOperationsNotice(muted: Color) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.55f)),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "لا توجد عمليات في هذه الفترة.",
                color = muted,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

// Formats an ISO timestamp as local "date · h:mm" with an Arabic AM/PM marker.
private fun operationDateText(text: String): String {
    // Converts the offset timestamp to the device's zone before formatting. If parsing throws,
    // runCatching yields null and the raw input is used instead.
    val dateTime = runCatching {
        OffsetDateTime.parse(text).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime().toString()
    }.getOrNull() ?: text
    // A LocalDateTime string has the date before "T" and the time after it. Input with no "T",
    // such as unparsable text, is returned unchanged.
    val parts = dateTime.split("T")
    if (parts.size < 2) return text
    // The first five characters are HH:mm, which drops any seconds or fraction that toString
    // includes.
    val time = parts[1].take(5)
    // If the hour digits are not numeric, the date and raw time are returned without the 12-hour
    // conversion.
    val hour = time.take(2).toIntOrNull() ?: return "${parts[0]} $time"
    // Converts to a 12-hour clock: hour 0 becomes 12, 13 becomes 1, and 12 stays 12, so a local
    // 00:30 shows as 12:30 and 13:05 as 1:05.
    val normalizedHour = if (hour == 0) 12 else if (hour > 12) hour - 12 else hour
    val minute = time.takeLast(2)
    // The marker is chosen from the original 24-hour value, so 12:00 through 23:59 get the
    // afternoon marker and 00:00 through 11:59 the morning one.
    val period = if (hour >= 12) "م" else "ص"
    return "${parts[0]} · $normalizedHour:$minute $period"
}
