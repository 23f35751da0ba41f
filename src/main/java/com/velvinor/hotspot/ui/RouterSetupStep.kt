/*
 * Models the first-time router setup checklist: plan builds nine steps, one per
 * RouterSetupStepKey, each pairing a key with its Arabic label and detail text and starting as
 * Pending. Because status is a val, a step's progress is changed by building a new instance, for
 * example with the data class copy.
 */
package com.velvinor.hotspot.ui

/**
 * One step of the first-time router setup, with its Arabic label, detail and current status.
 */
data class RouterSetupStep(
    val key: RouterSetupStepKey,
    val label: String,
    val detail: String,
    val status: RouterSetupStatus = RouterSetupStatus.Pending,
) {
    companion object {
        /**
         * Each call returns a fresh list with every step Pending, in RouterSetupStepKey order from
         * Connect to Radius, so a step's index equals its key's ordinal; for example, Install sits
         * at index 4.
         */
        fun plan(): List<RouterSetupStep> = listOf(
            RouterSetupStep(RouterSetupStepKey.Connect, "الاتصال بالميكروتيك", "التحقق من العنوان والبورت واسم المستخدم وكلمة المرور"),
            RouterSetupStep(RouterSetupStepKey.Services, "قراءة الخدمات والبورتات", "بورت API وبورت FTP، وتفعيل FTP إن كان مغلقاً"),
            RouterSetupStep(RouterSetupStepKey.Portal, "التعرّف على البوابة", "اسم خادم الهوتسبوت وصفحة تسجيل الدخول"),
            RouterSetupStep(RouterSetupStepKey.Prepare, "تجهيز إعدادات الربط", "حساب النفق ومنافذ التمرير وحساب الراديوس"),
            RouterSetupStep(RouterSetupStepKey.Install, "نسخة احتياطية ثم تثبيت الإعدادات", "تُحفظ نسخة باسم Ishaar داخل راوترك قبل أي تعديل"),
            RouterSetupStep(RouterSetupStepKey.Verify, "التأكد مما نُفِّذ على الراوتر", "قراءة النفق والحساب وقيد الراديوس وقاعدة الجدار"),
            RouterSetupStep(RouterSetupStepKey.Tunnel, "انتظار اتصال النفق", "الراوتر يتصل بنا عبر نفق SSTP مشفّر"),
            RouterSetupStep(RouterSetupStepKey.Fingerprint, "وضع ملف التعريف على البوابة", "ملف مستقل بجانب صفحتك، لا يُعدّل شيئاً منها"),
            RouterSetupStep(RouterSetupStepKey.Radius, "تجربة القراءة السريعة", "سؤال راديوس واحد باسم وهمي — لا يمسّ حساب أحد"),
        )
    }
}
