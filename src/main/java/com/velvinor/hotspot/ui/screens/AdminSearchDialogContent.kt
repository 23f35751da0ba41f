/*
 * Draws a full-screen admin search panel: a single-line query field with a busy spinner and a
 * close button, above a scrolling list of grouped results. The query, busy flag and result all
 * live in MutableState holders owned by the caller. This class only reads them and writes the
 * trimmed-to-length query, and nothing here starts a search itself. Tapping any result always
 * calls onClose first, then asks the AuthViewModel to switch tab or open the chosen item.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvinor.hotspot.data.model.AdminSearchResult
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.PlatformAdminTab
import com.velvinor.hotspot.ui.components.keepVisibleWhenTyping

internal class AdminSearchDialogContent(
    private val brand: Color,
    private val colors: AdminColors,
    private val onClose: () -> Unit,
    private val focus: FocusRequester,
    private val query: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val resultState: MutableState<AdminSearchResult?>,
    private val viewModel: AuthViewModel
) {
    /**
     * As an operator, invoke lets an instance be drawn by calling it like a function, for example
     * content() inside another composable.
     */
    @Composable
    operator fun invoke() {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 18.dp)
                .padding(top = 36.dp)
        ) {
            // خانة البحث + زر الإغلاق
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the field all the width left after the 10dp spacer and the 48dp
                // close button.
                Row(
                    Modifier
                        .weight(1f)
                        .height(54.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .border(1.5.dp, brand, RoundedCornerShape(20.dp))
                        .padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Rounded.Search,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onSurface
                    )
                    Spacer(Modifier.width(10.dp))
                    Box(Modifier.weight(1f)) {
                        // BasicTextField has no placeholder, so this hint is stacked under it in
                        // the same Box and shown only while the query is empty.
                        if (query.value.isEmpty()) Text(
                            "رقم جوال، اسم، RCH-…، اسم شبكة",
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f),
                            fontSize = 15.sp
                        )
                        // Input is cut to 60 characters, so pasting 80 keeps the first 60. The
                        // focusRequester modifier lets the caller move focus here with the shared
                        // FocusRequester once the field is composed.
                        BasicTextField(
                            value = query.value,
                            onValueChange = { query.value = it.take(60) },
                            modifier = Modifier
                                .keepVisibleWhenTyping()
                                .fillMaxWidth()
                                .focusRequester(focus),
                            textStyle = TextStyle(
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 16.sp
                            ),
                            singleLine = true,
                            cursorBrush = SolidColor(brand)
                        )
                    }
                    // The spinner depends only on busy, so it can show next to an older result
                    // that is still on screen.
                    if (busy.value) CircularProgressIndicator(
                        Modifier.size(18.dp),
                        color = brand,
                        strokeWidth = 2.dp
                    )
                }
                Spacer(Modifier.width(10.dp))
                // Clicking this box only calls onClose and touches no search state.
                Box(
                    Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(colors.badgeBg)
                        .clickable(onClick = onClose),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Rounded.Close,
                        contentDescription = "إغلاق",
                        tint = colors.badgeText
                    )
                }
            }

            Spacer(Modifier.height(18.dp))

            // Only this column scrolls, so the search row above stays fixed while results move.
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
            ) {
                val result = resultState.value
                // The first matching branch wins, so the order matters. A query under 2 characters
                // after trim, such as " a ", shows the hint even if an older result is stored.
                when {
                    query.value.trim().length < 2 -> SearchHint()

                    // A null result while busy is false counts as a failed search. A null result
                    // while busy is true matches no branch, so only the spinner shows.
                    result == null && !busy.value -> EmptyNote("تعذر البحث الآن.")

                    // This branch must come before the general non-null branch, or an all-empty
                    // result would draw no groups and no message.
                    result != null && result.users.isEmpty() && result.topups.isEmpty() && result.networks.isEmpty() -> EmptyNote(
                        "ما لقينا شي بهذا البحث."
                    )

                    // Groups that are not empty appear in a fixed order: users, then top-up
                    // requests, then networks. Each has a header followed by its rows.
                    result != null -> {
                        if (result.users.isNotEmpty()) {
                            SearchGroup("المستخدمون")
                            result.users.forEach { user ->
                                val letter = (user.fullName?.takeIf { it.isNotBlank() } ?: user.phone).take(1)
                                // The title falls back to the phone when the name is null or
                                // blank.
                                val title = user.fullName?.takeIf { it.isNotBlank() } ?: user.phone
                                // listOfNotNull drops any null part before joining. Two known
                                // roles get Arabic labels and any other role is shown raw. For
                                // example, phone 0500 with role customer gives "0500 · زبون".
                                val sub = listOfNotNull(
                                    user.phone,
                                    when (user.role) {
                                        "network_admin" -> "مالك شبكة"
                                        "customer" -> "زبون"
                                        else -> user.role
                                    }
                                ).joinToString(" · ")
                                // The click closes the panel, switches to the Users tab, and then
                                // opens that user's id, in that order.
                                SearchRow(letter, title, sub, null, brand) {
                                    onClose()
                                    viewModel.selectPlatformTab(PlatformAdminTab.Users)
                                    viewModel.openPlatformUser(user.id)
                                }
                            }
                        }
                        if (result.topups.isNotEmpty()) {
                            SearchGroup("طلبات الشحن")
                            result.topups.forEach { t ->
                                val title = t.requestNumber ?: "طلب شحن"
                                // Any status other than the three listed, including null, is shown
                                // as awaiting review.
                                val status = when (t.status) {
                                    "approved" -> "مقبول"
                                    "rejected" -> "مرفوض"
                                    "needs_information" -> "ناقص معلومات"
                                    else -> "بانتظار المراجعة"
                                }
                                // Status, user name and the adminAgo text are joined with " · ",
                                // and any of them that is null is skipped.
                                val sub = listOfNotNull(
                                    status,
                                    t.userName,
                                    adminAgo(t.createdAt)
                                ).joinToString(" · ")
                                // Top-up rows use a fixed avatar letter and pass the amount,
                                // formatted by adminMoney, as the fourth argument.
                                SearchRow("ش", title, sub, adminMoney(t.amount), brand) {
                                    onClose()
                                    viewModel.openTopupRequestById(t.id)
                                }
                            }
                        }
                        if (result.networks.isNotEmpty()) {
                            SearchGroup("الشبكات")
                            result.networks.forEach { n ->
                                val sub = if (n.status == "active") "فعالة" else "موقوفة"
                                // A network click only closes the panel and switches to the
                                // Networks tab. It passes no network id, so no particular network
                                // is opened.
                                SearchRow(n.name.take(1), n.name, sub, null, brand) {
                                    onClose()
                                    viewModel.selectPlatformTab(PlatformAdminTab.Networks)
                                }
                            }
                        }
                    }
                }
                // Adds 40dp of empty space after the last row at the bottom of the scrolling
                // column.
                Spacer(Modifier.height(40.dp))
            }
        }
    }
}
