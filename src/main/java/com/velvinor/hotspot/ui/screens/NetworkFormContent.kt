/*
 * Renders a scrollable form of five text fields bound to states the caller owns, so a button
 * elsewhere can read the same values. Each field clamps or filters its input before writing it
 * back. Short helper texts sit above the first field and below the last.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.ui.components.AppTextField

internal class NetworkFormContent(
  private val name: MutableState<String>,
  private val ownerName: MutableState<String>,
  private val phone: MutableState<String>,
  private val password: MutableState<String>,
  private val portalHost: MutableState<String>,
) {
  @Composable
  public operator fun invoke() {
    // The scroll state is remembered across recompositions, so the form keeps its position while
    // the user types.
    Column(modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
      // بدون طلب تحقق: الحساب يُنشأ جاهزاً ويقدر صاحبه يدخل فوراً بالرقم وكلمة
      // المرور المكتوبين أدناه.
      Text(text =
          "الحساب يُنشأ جاهزاً بدون رمز تحقق، ويقدر صاحبه يدخل فوراً بالرقم وكلمة المرور المكتوبين هنا."
          ,
          modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp), fontSize = 13.sp,
          textAlign = TextAlign.Start)
      // The name and the owner name are both cut to their first 120 characters, and anything
      // longer that is pasted in is dropped without notice.
      AppTextField(value = name.value, onValueChange = { value ->
          name.value = value.take(120)
      }, label = "اسم الشبكة")
      Spacer(modifier = Modifier.height(8.dp))
      AppTextField(value = ownerName.value, onValueChange = { value ->
          ownerName.value = value.take(120)
      }, label = "اسم المالك")
      Spacer(modifier = Modifier.height(8.dp))
      // Characters other than digits and '+' are removed before the 20-character cap, so the cap
      // counts only kept characters: '+966 50-123' becomes '+96650123'.
      AppTextField(value = phone.value, onValueChange = { value ->
          phone.value = value.filter(predicate = isDigit@ { c ->
              return@isDigit c.isDigit() || c == '+'
            }).take(n = 20)
      }, label = "رقم هاتف المالك", keyboardType = KeyboardType.Phone)
      Spacer(modifier = Modifier.height(8.dp))
      // The password is only capped at 64 characters, with no character filtering.
      AppTextField(value = password.value, onValueChange = { value ->
          password.value = value.take(64)
      }, label = "كلمة المرور")
      Spacer(modifier = Modifier.height(8.dp))
      // The host is trimmed on every change, before the 255 cap, so spaces at either end never
      // reach the state: '  h.net ' becomes 'h.net'.
      AppTextField(value = portalHost.value, onValueChange = { value ->
          portalHost.value = value.trim().take(255)
      }, label = "عنوان صفحة البوابة")
      Text(text =
          "مثل h.net أو 10.5.50.1 — وهو ما يعرف به النظام أن الجوال واقف على هذه الشبكة. بدونه تُنشأ الشبكة لكن لا تُعرَف، وكروت زبائنها تُحفظ في أجهزتهم فقط."
          ,
          modifier = Modifier.fillMaxWidth().padding(top = 6.dp), fontSize = 12.sp,
          textAlign = TextAlign.Start)
    }
  }
}
