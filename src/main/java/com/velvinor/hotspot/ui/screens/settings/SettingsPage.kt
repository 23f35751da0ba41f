/*
 * Lists the Settings screen's pages, each carrying the Arabic heading it displays.
 */
package com.velvinor.hotspot.ui.screens.settings

// ─────────────────────────────────────────────────────────────────────────────
// Settings overview
// ─────────────────────────────────────────────────────────────────────────────

internal enum class SettingsPage(val title: String) {
    /**
     * Hub's heading is the general Settings title; every other entry names one section.
     */
    Hub("الإعدادات"),
    Profile("الملف الشخصي"),
    Password("كلمة المرور"),
    Devices("الأجهزة المسجّلة"),
    Security("الأمان والخصوصية"),
    Appearance("المظهر"),
    Permissions("الأذونات وعمل التنبيهات"),
    Support("المساعدة والدعم"),
    About("عن التطبيق"),
}
