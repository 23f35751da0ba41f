/*
 * Renders the form body for an admin creating a user: phone, name and password fields, an owner
 * toggle and a fixed hint. Every field reads and writes one of four MutableState holders owned by
 * the caller, so whatever hosts this content can read the already-trimmed values when it submits.
 * The only state kept here is the remembered scroll position.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvinor.hotspot.ui.components.AppTextField

internal class AdminCreateUserDialogContent(
    private val phone: MutableState<String>,
    private val name: MutableState<String>,
    private val password: MutableState<String>,
    private val owner: MutableState<Boolean>,
) : @Composable () -> Unit {
@Composable
override fun invoke() {

                    // Scrolls vertically so all fields stay reachable when the keyboard or a small
                    // screen leaves less height than the column needs.
                    Column(
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Phone keeps only digits, at most 15 of them
                        AppTextField(phone.value, { phone.value = it.filter(Char::isDigit).take(15) }, "رقم الجوال", KeyboardType.Number)
                        Spacer(Modifier.height(10.dp))
                        // Each edit keeps only the first 60 characters, so pasting 80 characters
                        // stores just the first 60.
                        AppTextField(name.value, { name.value = it.take(60) }, "الاسم")
                        Spacer(Modifier.height(10.dp))
                        // Capped at 64 characters and, unlike the phone field, passed no keyboard
                        // type.
                        AppTextField(password.value, { password.value = it.take(64) }, "كلمة المرور")
                        Spacer(Modifier.height(12.dp))
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            // Each click flips owner, so its value depends only on the caller's
                            // initial value and how many times the button was pressed.
                            Button(
                                onClick = { owner.value = !owner.value },
                                modifier = Modifier.width(150.dp),
                            ) {
                                // The label follows owner.value and stays on one line, ellipsized
                                // inside the button's fixed 150dp width.
                                Text(
                                    if (owner.value) "سماح إنشاء شبكة" else "بدون شبكة",
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            Spacer(Modifier.width(10.dp))
                            // Static hint drawn in onSurface at 60% alpha, shown beside the toggle
                            // whatever its state.
                            Text(
                                "يُنشأ موثّقاً بلا رمز تحقق.",
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                fontSize = 12.sp,
                            )
                        }
                    }
}
}
