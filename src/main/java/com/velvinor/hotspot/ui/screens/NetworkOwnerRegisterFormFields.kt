/*
 * Builds the personal step of owner sign-up as two fields, each followed by a hint. Both fields
 * write into state the caller owns and clear the shared page error on every edit, so a shown error
 * disappears as soon as the user types.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.ui.components.AppTextField

private class NetworkOwnerRegisterFormFields(
    private val fullName: MutableState<String>,
    private val pageError: MutableState<String?>,
    private val phone: MutableState<String>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        AppTextField(
            value = fullName.value,
            onValueChange = {
                fullName.value = it.take(60)
                pageError.value = null
            },
            label = "اسمك الثلاثي أو الرباعي",
        )
        OwnerHint("مثل: محمد أحمد سالم. يظهر في حساباتك وفواتيرك.")
        Spacer(Modifier.height(12.dp))
        AppTextField(
            value = phone.value,
            onValueChange = {
                phone.value = toYemenLocalPhone(it)
                pageError.value = null
            },
            label = "رقم الجوال",
            keyboardType = KeyboardType.Phone,
        )
        OwnerHint("بنرسل لك رمز تحقق على واتساب لهذا الرقم.")
    }
}

/** The owner's own step of the sign-up: the name and the phone the code goes to. */
@Composable
fun ColumnScope.PersonFormContent(fullName: MutableState<String>, pageError: MutableState<String?>, phone: MutableState<String>) {
    // with makes the form object the receiver, so its ColumnScope.invoke extension runs on this
    // function's own column scope.
    with(NetworkOwnerRegisterFormFields(fullName, pageError, phone)) { this@PersonFormContent.invoke() }
}
