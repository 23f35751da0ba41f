/*
 * Builds the network step's three text fields, each writing straight into MutableState owned by
 * the caller and clearing pageError on every edit. The English name follows
 * transliterateNetworkName of the Arabic name until the user edits the English field once; after
 * that, enTouched stays true and Arabic edits no longer touch it.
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
import com.velvinor.hotspot.ui.screens.owner.transliterateNetworkName

@Composable
fun ColumnScope.NetworkNameFormContent(
    networkName: MutableState<String>,
    pageError: MutableState<String?>,
    enTouched: MutableState<Boolean>,
    networkNameEn: MutableState<String>,
    portalHost: MutableState<String>
) {
    AppTextField(
        value = networkName.value,
        onValueChange = {
            networkName.value = it.take(40)
            pageError.value = null
            if (!enTouched.value) networkNameEn.value = transliterateNetworkName(it)
        },
        label = "اسم الشبكة"
    )
    OwnerHint("الاسم اللي يعرفك فيه زبائنك، مثل: البرق نت.")
    Spacer(Modifier.height(10.dp))
    // Any edit here sets enTouched, which stops later Arabic edits from overwriting this value;
    // the 40-character cap is applied after non-ASCII characters are dropped.
    AppTextField(
        value = networkNameEn.value,
        onValueChange = {
            // Only ASCII characters are allowed in the English name
            networkNameEn.value = it.filter { ch -> ch.code < 128 }.take(40)
            enTouched.value = true
            pageError.value = null
        },
        label = "اسم الشبكة بالإنجليزي"
    )
    OwnerHint("كتبناه لك تلقائياً، عدّله لو تبي. يُستخدم داخل الراوتر.")
    Spacer(Modifier.height(10.dp))
    // Trimming on every change strips spaces from both ends, so a pasted " a.net " is stored as
    // "a.net"; the length is capped at 255.
    AppTextField(
        value = portalHost.value,
        onValueChange = {
            portalHost.value = it.trim().take(255)
            pageError.value = null
        },
        label = "عنوان صفحة تسجيل الدخول",
        keyboardType = KeyboardType.Uri
    )
    OwnerHint("افتح صفحة الدخول حق شبكتك من المتصفح وانسخ العنوان، مثل 172.16.0.1 أو a.net.")
}
