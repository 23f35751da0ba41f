package com.velvinor.hotspot.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.data.model.ApiEnvelope
import com.velvinor.hotspot.data.network.ResilientDns
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Promotional banners served by the API.
 *
 * Each banner is downloaded once and cached in cacheDir/promo-banners by its (id, version)
 * key, so a replaced image refreshes while an unchanged one is never re-downloaded. The
 * metadata list is cached in prefs.
 */
object PromoBanners {

    private const val PREFS = "velvinor_promo_banners"
    private const val KEY_LIST = "list"

    private val gson = Gson()
    private val http by lazy {
        OkHttpClient.Builder()
            .dns(ResilientDns())
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /** At most two banner downloads run at once. */
    private val downloads = Semaphore(2)

    private val origin: String
        get() = AppConfig.apiBase("https://hotspot-api.example/api/v1/").substringBefore("/api/v1").trimEnd('/')

    // ── Metadata cache ──────────────────────────────────────────────────────
    fun cached(context: Context): List<PromoBanner> {
        return runCatching {
            val json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_LIST, null) ?: return emptyList()
            // Malformed JSON throws and gives an empty list; a stored "null" also ends as empty.
            gson.fromJson<List<PromoBanner>>(json, object : TypeToken<List<PromoBanner>>() {}.type)
        }.getOrNull() ?: emptyList()
    }

    /**
     * Fetch the published list and cache it.
     * Returns the fresh list, or null if the call failed.
     * The image files of banners no longer in the list are pruned here.
     */
    suspend fun refresh(context: Context): List<PromoBanner>? = withContext(Dispatchers.IO) {
        val fresh = runCatching {
            val req = Request.Builder()
                .url(origin + "/api/v1/app/banners")
                .header("Accept", "application/json")
                .build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                val body = resp.body?.string().orEmpty()
                val type = TypeToken.getParameterized(
                    ApiEnvelope::class.java, PromoBannerList::class.java,
                ).type
                val env = gson.fromJson<ApiEnvelope<PromoBannerList>>(body, type)
                env?.data?.banners
            }
        }.getOrNull() ?: return@withContext null

        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_LIST, gson.toJson(fresh)).apply()
        prune(context, fresh)
        fresh
    }

    // ── Image fetch (download-once cache) ────────────────────────────────────
    /**
     * The bitmap for [banner], downloading it on first use. Null = not available.
     * Decoded at a display-appropriate sample size so a large image never sits in
     * memory at full resolution.
     */
    suspend fun image(
        context: Context,
        banner: PromoBanner,
        targetWidthPx: Int,
    ): Bitmap? = withContext(Dispatchers.IO) {
        val file = fileFor(context, banner)
        // A zero-length file counts as missing and is downloaded again.
        if (!file.exists() || file.length() == 0L) {
            val ok = downloads.withPermit { download(banner, file) }
            if (!ok) return@withContext null
        }
        decodeSampled(file, targetWidthPx)
    }

    private fun download(banner: PromoBanner, target: File): Boolean = runCatching {
        // Any value starting with "http", https included, is used as an absolute URL; otherwise it
        // is a path on origin.
        val url = if (banner.imagePath.startsWith("http")) banner.imagePath
        else origin + banner.imagePath
        http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) return false
            val body = resp.body ?: return false
            // Stream to a temp file, then rename it into place.
            val tmp = File.createTempFile(target.name, ".part", target.parentFile)
            tmp.outputStream().use { out -> body.byteStream().copyTo(out) }
            if (tmp.length() == 0L) {
                tmp.delete()
                return false
            }
            // The rename result is the success flag, so a failed rename also reports no image.
            tmp.renameTo(target)
        }
    }.getOrDefault(false)

    private fun decodeSampled(file: File, targetWidthPx: Int): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        if (bounds.outWidth <= 0) {
            file.delete() // undecodable/truncated: drop it so the next request re-downloads
            return null
        }
        var sample = 1
        // A zero or negative target still decodes at 320px or wider.
        val want = targetWidthPx.coerceAtLeast(320)
        // Halves only while the result stays at least want wide, e.g. 2000px with want 320 gives
        // sample 4 (500px), never 8 (250px).
        while (bounds.outWidth / (sample * 2) >= want) sample *= 2
        BitmapFactory.Options().run {
            inSampleSize = sample
            // RGB_565 uses two bytes per pixel and drops transparency.
            inPreferredConfig = Bitmap.Config.RGB_565
            BitmapFactory.decodeFile(file.path, this)
        } ?: run {
            file.delete()
            null
        }
    }.getOrNull()

    // ── Local cache files ────────────────────────────────────────────────────
    private fun directory(context: Context): File =
        File(context.cacheDir, "promo-banners").apply { mkdirs() }

    private fun fileFor(context: Context, banner: PromoBanner): File =
        File(directory(context), "${banner.id}_${banner.version}.img")

    private fun prune(context: Context, live: List<PromoBanner>) {
        // These names must match fileFor(); anything else in the folder, stray .part files
        // included, is deleted.
        val keep = live.map { "${it.id}_${it.version}.img" }.toSet()
        runCatching {
            directory(context).listFiles()?.forEach {
                if (it.name !in keep) it.delete()
            }
        }
    }

    /**
     * Compress an image for upload: width ≤1080px, JPEG quality stepped down
     * from 85 until ≤300 KiB or the quality floor is reached. Returns null if
     * the bytes don't decode as an image.
     */
    fun compressForUpload(bytes: ByteArray): ByteArray? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0) return null
        var sample = 1
        // Sampling keeps the width at 1080 or more (4000px gives sample 2, 2000px); the exact
        // resize to 1080 follows.
        while (bounds.outWidth / (sample * 2) >= 1080) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(
            bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: return null
        val bitmap = if (decoded.width > 1080) {
            val h = (decoded.height * (1080f / decoded.width)).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(decoded, 1080, h, true).also {
                // createScaledBitmap can hand back the same instance, which must not be recycled
                // while still in use.
                if (it !== decoded) decoded.recycle()
            }
        } else decoded

        var quality = 85
        var out: ByteArray
        do {
            out = ByteArrayOutputStream().also {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it)
            }.toByteArray()
            quality -= 10
        } while (out.size > 300 * 1024 && quality >= 45)
        bitmap.recycle()
        out
    }.getOrNull()
}
