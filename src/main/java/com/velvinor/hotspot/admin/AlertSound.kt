/*
 * Plays one alert at a time for an AlertProfile. play() posts to the main thread, stops any
 * current alert, starts a MediaPlayer on the alarm stream and may vibrate. It then schedules an
 * automatic stop. The player and vibrator live in shared object fields, so stop() releases
 * whatever is running, whether the timer, AlertStopReceiver or the next play() calls it.
 */
package com.velvinor.hotspot.admin

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/** تشغيل نغمة التنبيه أو اهتزازها. */
object AlertSound {
    private const val MAX_RING_MS = 60_000L
    private const val PREVIEW_MS = 5_000L
    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    private val main = Handler(Looper.getMainLooper())
    private val stopper = Runnable { stop() }
    // نمط اهتزاز: بلا تأخير، ثلاث نبضات (600، 600، 900 م.ث) بينها فواصل 300 م.ث.
    private val pattern = longArrayOf(0, 600, 300, 600, 300, 900)

    /** يحدد مسار النغمة حسب اختيار الصوت في الملف؛ null عند اختيار الصامت. */
    fun uriFor(context: Context, profile: AlertProfile): Uri? = when (profile.sound(context)) {
        // Any value other than silent, normal or custom, including "alarm", takes the else branch.
        // Custom with no saved uri falls back to the default alarm tone.
        TopupAlertSettings.SOUND_SILENT -> null
        TopupAlertSettings.SOUND_NORMAL ->
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        TopupAlertSettings.SOUND_CUSTOM ->
            profile.customUri(context)?.let { Uri.parse(it) }
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        else -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    }

    fun play(context: Context, profile: AlertProfile, preview: Boolean = false) {
        val app = context.applicationContext
        main.post {
            stop()
            // Previews never loop, so they end with the track or the 5-second timer.
            val repeat = !preview && profile.repeat(app)
            val uri = uriFor(app, profile)
            if (uri != null) {
                runCatching {
                    // Stored before setup so the failure handler's stop() can release a half-built
                    // player.
                    val mp = MediaPlayer().also { player = it }
                    mp.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    )
                    mp.setDataSource(app, uri)
                    // The stored percent becomes a gain, e.g. 40 gives 0.4 on each channel.
                    val level = profile.volume(app) / 100f
                    mp.setVolume(level, level)
                    mp.isLooping = repeat
                    // A non-looping tone is stopped here but not released; release waits for
                    // stop().
                    mp.setOnCompletionListener { if (!repeat) mp.stop() }
                    mp.prepare()
                    mp.start()
                    player = mp
                }.onFailure { stop() }
            }
            // Vibration runs even when the sound is silent or failed to load.
            if (profile.vibrate(app)) vibrate(app, repeat)
            // Without this a repeating tone would play until stop() were called. Each alert ends
            // after 60 s, or 5 s for a preview.
            main.postDelayed(stopper, if (preview) PREVIEW_MS else MAX_RING_MS)
        }
    }

    /** Gives a tone that is ringing now [profile]'s saved volume. */
    fun adjustVolume(context: Context, profile: AlertProfile) {
        val level = profile.volume(context.applicationContext) / 100f
        main.post { player?.setVolume(level, level) }
    }

    fun stop() {
        main.removeCallbacks(stopper)
        // Each call is wrapped so that a player already stopped, or in a bad state, is still
        // released.
        player?.run { runCatching { stop() }; runCatching { release() } }
        player = null
        vibrator?.cancel()
        vibrator = null
    }

    private fun vibrate(context: Context, loop: Boolean) {
        val vib = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        else @Suppress("DEPRECATION") context.getSystemService(Vibrator::class.java)) ?: return
        vibrator = vib
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                // Repeat index 0 restarts the 2.7-second pattern until cancelled; -1 plays it
                // once.
                vib.vibrate(VibrationEffect.createWaveform(pattern, if (loop) 0 else -1))
            else @Suppress("DEPRECATION") vib.vibrate(pattern, if (loop) 0 else -1)
        }
    }

    /**
     * Returns null for a null uri or when the ringtone lookup throws.
     */
    fun titleOf(context: Context, uri: Uri?): String? = uri?.let {
        runCatching { RingtoneManager.getRingtone(context, it)?.getTitle(context) }.getOrNull()
    }
}
