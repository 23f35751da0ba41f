package com.velvinor.hotspot.usage

import android.Manifest
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * فهرس بذاكرة مؤقتة: uid → حزمة، اسم، هل هو تطبيق نظام؟
 */
class AppCatalog(private val context: Context) {

    private val packageManager = context.packageManager
    private val icons = HashMap<Int, Bitmap?>()   // uid → أيقونة مسبوقة الحجم
    private val sharedUid = ConcurrentHashMap<Int, List<String>>()
    @Volatile private var cache: Map<Int, InstalledApp>? = null

    /** نسخة مشتركة بنطاق التطبيق. */
    companion object {
        @Volatile private var instance: AppCatalog? = null
        fun shared(context: Context): AppCatalog =
            instance ?: synchronized(this) {
                // The application context keeps the singleton from holding an Activity.
                instance ?: AppCatalog(context.applicationContext).also { instance = it }
            }
    }

    /** الأيقونة المحفوظة فوراً إن وُجدت في الذاكرة المؤقتة، وإلا null (لا يستدعي PackageManager). */
    fun cachedIcon(uid: Int): Bitmap? = synchronized(icons) { icons[uid] }

    /** كلّ التطبيقات المثبّتة، مفهرسة بالـ uid. */
    @Synchronized
    fun all(): Map<Int, InstalledApp> {
        cache?.let { return it }
        val map = HashMap<Int, InstalledApp>()
        val apps = runCatching {
            packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
        }.getOrElse { emptyList() }
        for (info in apps) {
            // UID مشترك: نُبقي التطبيق صاحب أيقونة الإطلاق إن وُجدت (الواجهة الظاهرة للمستخدم).
            val existing = map[info.uid]
            val hasLauncher = runCatching {
                packageManager.getLaunchIntentForPackage(info.packageName) != null
            }.getOrDefault(false)
            // An earlier entry for this uid is replaced only by a package with a launcher, so
            // among several launcher packages the last one listed wins.
            if (existing != null && !hasLauncher) continue
            map[info.uid] = InstalledApp(
                info.uid,
                info.packageName,
                runCatching { packageManager.getApplicationLabel(info).toString() }
                    .getOrDefault(info.packageName),
                (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0 &&
                    (info.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0,
                runCatching {
                    packageManager.checkPermission(Manifest.permission.INTERNET, info.packageName) ==
                        PackageManager.PERMISSION_GRANTED
                }.getOrDefault(true),
            )
        }
        // Reused by every later call; this class never clears it.
        cache = map
        return map
    }

    fun forUid(uid: Int): InstalledApp? = all()[uid]

    /** Whether [uid] belongs to a system app; a uid no installed app holds counts as the system's. */
    fun isSystemUid(uid: Int): Boolean = forUid(uid)?.isSystem ?: true

    /** كلّ الحزم التي يملكها هذا الـ uid (قد يملك أكثر من تطبيق). */
    fun packagesFor(uid: Int): List<String> = sharedUid.getOrPut(uid) {
        runCatching { packageManager.getPackagesForUid(uid)?.toList() }.getOrNull().orEmpty()
    }

    fun labelForUid(uid: Int): String = forUid(uid)?.label ?: when (uid) {
        1000 -> "نظام الجهاز"
        0 -> "نظام الجهاز"
        else -> "تطبيق مُزال"
    }

    /** أيقونة مسبوقة الحجم، مع تخزين سالب عند الفشل لتفادي إعادة المحاولة. */
    fun icon(uid: Int): Bitmap? {
        // containsKey tells a cached null (an earlier failure) apart from a missing entry.
        synchronized(icons) { if (icons.containsKey(uid)) return icons[uid] }
        val info = forUid(uid) ?: return null.also {
            synchronized(icons) { icons[uid] = null }
        }
        val drawable = runCatching { packageManager.getApplicationIcon(info.packageName) }
            .getOrNull() ?: return null.also {
                synchronized(icons) { icons[uid] = null }
            }
        return toBitmap(drawable).also { bmp -> synchronized(icons) { icons[uid] = bmp } }
    }

    private fun toBitmap(drawable: Drawable): Bitmap? {
        if (drawable is BitmapDrawable) drawable.bitmap?.let { return it }
        // Drawables without an intrinsic size report -1, so 96×96 is used.
        val w = drawable.intrinsicWidth.takeIf { it > 0 } ?: 96
        val h = drawable.intrinsicHeight.takeIf { it > 0 } ?: 96
        return runCatching {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { bmp ->
                val canvas = Canvas(bmp)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
            }
        }.getOrNull()
    }
}

/** حجم مقروء بوحدات ثنائية، معزول باتجاه من اليسار إلى اليمين. */
fun formatBytes(bytes: Long): String {
    if (bytes <= 0L) return "\u20660 B\u2069"
    val units = arrayOf("B", "KB", "MB", "GB", "TB")
    var value = bytes.toDouble()
    var unit = 0
    while (value >= 1024.0 && unit < units.lastIndex) {
        value /= 1024.0
        unit++
    }
    // Bytes and KB show no decimals; from MB up, 2.5 MB shows "2.50 MB", 15 MB "15.0 MB" and 150
    // MB "150 MB".
    val decimals = if (unit > 1 && value < 100.0) (if (value >= 10.0) 1 else 2) else 0
    // LRI/PDI isolates keep the number before the unit inside Arabic text. Locale.US keeps the
    // decimal point as a dot.
    return "\u2066" + String.format(Locale.US, "%.${decimals}f %s", value, units[unit]) + "\u2069"
}

fun formatSpeed(bytesPerSecond: Long): String =
    "\u2066" + formatBytes(bytesPerSecond) + "/ث\u2069"
