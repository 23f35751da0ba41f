package com.velvinor.hotspot.system

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.Locale
import java.util.UUID

/**
 * معرّف الجهاز الدائم واسم الجهاز.
 *
 * UUID عشوائي يُولَّد مرة واحدة ويُخزَّن في SharedPreferences.
 *
 * الاسم يُبنى من الشركة المصنّعة + الطراز
 * (مثل "Samsung Galaxy S24").
 */
class DeviceIdentity(context: Context) {

    private val prefs = context.getSharedPreferences("device_identity", Context.MODE_PRIVATE)

    /** معرّف ثابت للجهاز؛ يُولَّد عند أول استدعاء ويُعاد كما هو بعدها. */
    fun uuid(): String {
        // Once stored, the same value is returned on every later call.
        prefs.getString(KEY_UUID, null)?.let { return it }
        val fresh = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_UUID, fresh).apply()
        return fresh
    }

    /** اسم الجهاز: الشركة المصنّعة (بحرف أول كبير) ثم الطراز. */
    fun deviceName(): String {
        // A lowercase first letter is title-cased with the US locale, so the result does not
        // depend on the device language.
        val mfr = Build.MANUFACTURER.replaceFirstChar {
            if (it.isLowerCase()) it.titlecase(Locale.US) else it.toString()
        }
        // The trim drops the trailing space when MODEL is empty.
        return "$mfr ${Build.MODEL}".trim()
    }

    private companion object {
        const val KEY_UUID = "uuid"
    }
}
