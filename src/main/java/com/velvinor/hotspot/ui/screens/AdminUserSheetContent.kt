/*
 * Renders the administrator's detail sheet for one platform user. It shows a gradient header with
 * a close button, an initial avatar, the user's name, phone, account number and role pills, and a
 * strip of three summary figures, followed by a column of collapsible sections. Each section
 * receives its own string key, the current value of `open` and a callback that stores a key back
 * into `open`, so the caller's state decides which section is shown expanded. Section bodies are
 * delegated to helper composables that receive the caller-held mutable states, so form input such
 * as amount, note and new password lives outside this class. Closing the sheet goes through
 * `viewModel.closePlatformUser()`.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Badge
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CreditCard
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.PlatformUserDetailResult
import com.velvinor.hotspot.data.model.PlatformUserProfile
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.components.GlassIconButton
import com.velvinor.hotspot.ui.components.HeroGlow
import com.velvinor.hotspot.ui.theme.Ishaar

/**
 * The mutable states are created and held by the caller and passed in, so edits made here survive
 * recomposition and stay visible to the caller. The colours are passed through to section content
 * unchanged.
 */
internal class AdminUserSheetContent(
    private val viewModel: AuthViewModel,
    private val user: PlatformUserProfile,
    private val name: String,
    private val detail: PlatformUserDetailResult,
    private val open: MutableState<String>,
    private val muted: Color,
    private val amount: MutableState<String>,
    private val note: MutableState<String>,
    private val ledgerNetworkId: MutableState<String?>,
    private val credit: MutableState<Boolean>,
    private val brand: Color,
    private val state: AuthUiState,
    private val text: Color,
    private val newPassword: MutableState<String>,
    private val confirmAdmin: MutableState<Boolean>,
    private val confirmDelete: MutableState<Boolean>,
) {
    /**
     * Declaring `invoke` as an operator lets a holder call the instance like a composable
     * function, `content()`; everything it draws comes from the constructor values.
     */
    @Composable
    operator fun invoke() {
        // The header and all sections scroll together as one column; `rememberScrollState` keeps
        // the scroll offset across recompositions.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // ─── رأس المدير: تدرّج ذاتي + زجاج + شارات ───
            Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(bottomStart = 30.dp, bottomEnd = 30.dp))
                    .background(Ishaar.HeroBrush),
                contentAlignment = Alignment.TopStart,
            ) {
                // `matchParentSize` makes the glow take the Box's size after the header column has
                // measured it, so the decoration never makes the header taller.
                HeroGlow(Modifier.matchParentSize())
                // `statusBarsPadding` pushes the close button below the status bar, because the
                // gradient background itself is drawn up to the top edge.
                Column(
                    Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 18.dp)
                        .padding(top = 10.dp, bottom = 20.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The class keeps no open or closed flag of its own; dismissal is left
                        // entirely to the view model.
                        GlassIconButton(
                            Icons.Rounded.Close, "إغلاق", onClick = { viewModel.closePlatformUser() },
                        )
                        // The weighted spacer absorbs the free width, pushing the verification
                        // pill to the far end of the row from the close button.
                        Spacer(Modifier.weight(1f))
                        AdminPill(if (user.verified) "موثّق" else "غير موثّق", Color.White)
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier.size(58.dp).clip(RoundedCornerShape(20.dp))
                                .background(Color.White.copy(alpha = 0.22f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The avatar shows the first character after trimming, so " Ali" gives
                            // "A"; a blank name gives an empty string and leaves the tinted box
                            // without a letter.
                            Text(
                                name.trim().take(1), color = Color.White,
                                fontSize = 26.sp, fontWeight = FontWeight.Black,
                            )
                        }
                        Spacer(Modifier.width(14.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                name, color = Color.White,
                                fontSize = 20.sp, fontWeight = FontWeight.ExtraBold,
                                maxLines = 1,
                            )
                            // The leading U+200E left-to-right mark keeps the phone's digits and
                            // any leading plus sign in left-to-right order inside a right-to-left
                            // layout.
                            Text(
                                "\u200e${user.phone}", color = Color.White.copy(alpha = 0.85f),
                                fontSize = 13.sp,
                            )
                            // The account-number chip appears only when `accountNo` is non-null;
                            // `onDark = true` is passed because it sits on the gradient.
                            user.accountNo?.let {
                                AccountNoChip(it, Color.White, onDark = true)
                            }
                            Spacer(Modifier.height(6.dp))
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // The role is matched against the exact string "network_admin";
                                // any other value, including an unexpected one, falls back to the
                                // customer label.
                                AdminPill(
                                    if (user.role == "network_admin") "صاحب شبكة" else "عميل",
                                    Color.White,
                                )
                                // A separate gold-tinted pill marks platform-admin rights,
                                // independent of the role pill beside it.
                                if (user.platformAdmin) {
                                    AdminPill("صلاحية إدارة", Color(0xFFFFD27A))
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    // مؤشرات موجزة للمدير
                    Row(
                        Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(18.dp))
                            .background(Color.White.copy(alpha = 0.15f))
                            .padding(vertical = 12.dp),
                    ) {
                        // The three figures share the strip equally through `weight(1f)`; the
                        // balance goes through `adminMoney`, while cards and purchases are plain
                        // list sizes, so three cards display as "3".
                        UserHeroFigure("الرصيد", adminMoney(detail.wallet.balance), Modifier.weight(1f))
                        UserHeroFigure("الكروت", "${detail.cards.size}", Modifier.weight(1f))
                        UserHeroFigure("المشتريات", "${detail.orders.size}", Modifier.weight(1f))
                    }
                }
            }

            // ─── أقسام قابلة للطيّ: انطباعية ←→ مفصّلة ───
            Column(
                Modifier.padding(horizontal = 16.dp).padding(top = 16.dp, bottom = 30.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Every section follows the same pattern: a fixed key such as "money", the current
                // `open.value`, and a lambda that writes whatever key the section reports into
                // `open`.
                UserSection(
                    "money", open.value, "سند رصيد",
                    "إيداع أو صرف من محفظته مع سند مطبوع",
                    Icons.Rounded.Payments, { open.value = it },
                ) {
                    moneyContent(
                        muted = muted,
                        amount = amount,
                        note = note,
                        viewModel = viewModel,
                        user = user,
                        ledgerNetworkId = ledgerNetworkId,
                        credit = credit,
                        brand = brand,
                        state = state,
                    )
                }

                // The info section receives `state` together with the view model, so its body can
                // reflect the current UI state while editing name and location.
                UserSection(
                    "info", open.value, "البيانات والموقع",
                    "الاسم والمحافظة والمديرية",
                    Icons.Rounded.Badge, { open.value = it },
                ) {
                    infoContent(state = state, viewModel = viewModel, user = user, text = text, muted = muted)
                }

                UserSection(
                    "security", open.value, "الأمان والدخول",
                    "كلمة المرور والأجهزة والجلسات",
                    Icons.Rounded.Lock, { open.value = it },
                ) {
                    // `text` and `newPassword` are passed by position ahead of the named
                    // arguments, so their order must match `securityContent`'s parameter list.
                    securityContent(text, newPassword, viewModel = viewModel, user = user, detail = detail, muted = muted)
                }

                // The subtitle wraps the account number in U+2066/U+2069 directional isolates so
                // it stays left-to-right inside Arabic text; a null number shows an em dash
                // instead.
                UserSection(
                    "transfers", open.value, "التحويل",
                    "رقم الحساب \u2066${user.accountNo ?: "\u2014"}\u2069 \u00b7 الحد اليومي والإيقاف",
                    Icons.Rounded.SwapHoriz, { open.value = it },
                ) {
                    transfersContent(user = user, viewModel = viewModel, text = text, muted = muted)
                }

                // The ledger section receives `name` as well as `user`, alongside `brand` for
                // colouring.
                UserSection(
                    "ledger", open.value, "سجل العمليات",
                    "كل القيود المالية على محفظته مع الفلترة والكشف",
                    Icons.Rounded.ReceiptLong, { open.value = it },
                ) { ledgerContent(viewModel = viewModel, brand = brand, user = user, name = name) }

                // The activity section needs only the view model and the user, with no colours or
                // caller-held state.
                UserSection(
                    "activity", open.value, "سجل النشاط",
                    "دخوله ومحاولاته وكل ما فعله على المنصة",
                    Icons.Rounded.History, { open.value = it },
                ) { activityContent(viewModel = viewModel, user = user) }

                // The cards section is left out entirely when the list is empty, while the header
                // figure above still shows "0".
                if (detail.cards.isNotEmpty()) {
                    UserSection(
                        "cards", open.value, "الكروت (${detail.cards.size})",
                        "آخر الكروت المرتبطة بالحساب",
                        Icons.Rounded.CreditCard, { open.value = it },
                    ) { cardsContent(detail, text, muted) }
                }

                // `danger = true` is the only place this flag is set among the sections; its body
                // handles admin rights and account deletion.
                UserSection(
                    "danger", open.value, "إجراءات حساسة",
                    "صلاحية الإدارة وحذف الحساب",
                    Icons.Rounded.WarningAmber, { open.value = it }, danger = true,
                ) {
                    // The two confirmation flags are caller-held, so a pending confirmation
                    // survives recomposition; the view model is not passed to this body here.
                    dangerContent(confirmAdmin = confirmAdmin, confirmDelete = confirmDelete, muted = muted, user = user)
                }
            }
        }
    }
}
