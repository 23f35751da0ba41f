package com.velvinor.hotspot.security

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * The device's own check of who holds the phone: fingerprint/face or the screen lock (PIN,
 * pattern, password), through the platform's BiometricPrompt on Android 10+ and the screen-lock
 * confirmation screen of KeyguardManager before that.
 */
object DeviceAuth {

    /**
     * True from the moment [unlock] shows the system dialog until the activity is back in
     * front after it. The system dialog stops or pauses the activity, so the app-lock observer
     * reads this to leave those lifecycle events alone.
     */
    @Volatile
    var prompting: Boolean = false
        private set

    /**
     * The app-lock screen's unlock: asks for the fingerprint/face or the screen lock over the
     * activity behind [context], and calls [onUnlocked] (on the main thread) only when the device
     * confirmed the user. Closing the dialog leaves the app locked without a word; any other
     * failure, such as a device with no screen lock at all, leaves it locked and says why in a
     * toast. A tap while the dialog is already up is ignored, so it is never shown twice.
     */
    fun unlock(context: Context, onUnlocked: () -> Unit) {
        val activity = context.findFragmentActivity()
        if (activity == null) {
            // Only an activity can host the system dialog.
            Toast.makeText(context, PROMPT_FAILED, Toast.LENGTH_LONG).show()
            return
        }
        if (prompting) return
        val keyguard = activity.getSystemService(KeyguardManager::class.java)
        if (keyguard == null || !keyguard.isDeviceSecure) {
            Toast.makeText(activity, NO_SCREEN_LOCK, Toast.LENGTH_LONG).show()
            return
        }
        prompting = true
        val cancel = CancellationSignal()
        // Each attempt ends once: unlocked, a message, or nothing when the user closed the dialog
        // or the activity was destroyed under it.
        var done = false
        lateinit var destroyWatch: LifecycleEventObserver
        val finish: (String?, Boolean) -> Unit = { message, unlocked ->
            if (!done) {
                done = true
                activity.lifecycle.removeObserver(destroyWatch)
                releaseWhenResumed(activity)
                if (unlocked) onUnlocked()
                message?.let { Toast.makeText(activity, it, Toast.LENGTH_LONG).show() }
            }
        }
        destroyWatch = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                cancel.cancel()
                finish(null, false)
            }
        }
        activity.lifecycle.addObserver(destroyWatch)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                showBiometricPrompt(activity, cancel, finish)
            } else {
                showScreenLockConfirmation(activity, keyguard, finish)
            }
        } catch (e: Exception) {
            // E.g. a SecurityException where the system refuses the prompt to this app.
            finish(PROMPT_FAILED, false)
        }
    }

    /** Android 10+: biometrics, with the screen lock offered by the same dialog. */
    private fun showBiometricPrompt(activity: Activity, cancel: CancellationSignal, finish: (String?, Boolean) -> Unit) {
        val builder = BiometricPrompt.Builder(activity).setTitle(TITLE).setSubtitle(SUBTITLE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_WEAK or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL
            )
        } else {
            @Suppress("DEPRECATION")
            builder.setDeviceCredentialAllowed(true)
        }
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                finish(null, true)
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                when (errorCode) {
                    BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED,
                    BiometricPrompt.BIOMETRIC_ERROR_CANCELED -> finish(null, false)
                    BiometricPrompt.BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL -> finish(NO_SCREEN_LOCK, false)
                    // The system's own text (already in the device's language) says what happened,
                    // e.g. too many attempts.
                    else -> finish(errString.toString().ifBlank { "تعذر التحقق. حاول مرة ثانية." }, false)
                }
            }
            // onAuthenticationFailed (a finger not recognised) leaves the dialog up for another
            // try, so it is not an outcome.
        }
        builder.build().authenticate(cancel, activity.mainExecutor, callback)
    }

    /** Android 7–9: the system's screen-lock confirmation screen, opened for a result. */
    private fun showScreenLockConfirmation(
        activity: FragmentActivity,
        keyguard: KeyguardManager,
        finish: (String?, Boolean) -> Unit,
    ) {
        @Suppress("DEPRECATION")
        val intent = keyguard.createConfirmDeviceCredentialIntent(TITLE, SUBTITLE)
        if (intent == null) {
            // Null means there is no secure lock to confirm.
            finish(NO_SCREEN_LOCK, false)
            return
        }
        // Registered outside the lifecycle, so it can be launched at any time; unregistered as
        // soon as the result arrives.
        lateinit var launcher: ActivityResultLauncher<Intent>
        launcher = activity.activityResultRegistry.register(
            "velvinor_device_auth_${System.nanoTime()}",
            ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            launcher.unregister()
            finish(null, result.resultCode == Activity.RESULT_OK)
        }
        launcher.launch(intent)
    }

    /**
     * Clears [prompting] once the activity is resumed again (at once if it already is), so the
     * stop/start pair caused by the system dialog never reaches the app-lock timer.
     */
    private fun releaseWhenResumed(activity: FragmentActivity) {
        val lifecycle = activity.lifecycle
        val state = lifecycle.currentState
        if (state.isAtLeast(Lifecycle.State.RESUMED) || state == Lifecycle.State.DESTROYED) {
            prompting = false
            return
        }
        lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_RESUME || event == Lifecycle.Event.ON_DESTROY) {
                    lifecycle.removeObserver(this)
                    prompting = false
                }
            }
        })
    }

    private const val TITLE = "فتح القفل"
    private const val SUBTITLE = "استخدم البصمة أو قفل شاشة جهازك"
    private const val PROMPT_FAILED = "تعذر فتح التحقق من الجهاز. حاول مرة ثانية."
    private const val NO_SCREEN_LOCK =
        "ما في قفل شاشة على جهازك. فعّل رمز أو بصمة من إعدادات الجهاز وحاول مرة ثانية."
}
