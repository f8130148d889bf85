/*
 * Keeps the display on in three ways at once: the content view's keepScreenOn, the window flag,
 * and a screen-bright wake lock. apply(false) and release() both free the lock. Every platform
 * exception is swallowed.
 */
package ru.valtavel.app

import android.app.Activity
import android.os.PowerManager
import android.view.View
import android.view.WindowManager

/**
 * Экран не гаснет.
 */
object KeepScreen {

    /**
     * One lock for the whole process, shared by all activities.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    fun apply(activity: Activity, on: Boolean) {
        try {
            activity.findViewById<View>(android.R.id.content)?.keepScreenOn = on
            if (on) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                acquire(activity)
            } else {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                release()
            }
        } catch (_: Exception) {
        }
    }

    fun release() {
        try {
            // The field is cleared below even if releasing throws, so the next acquire creates a
            // fresh lock.
            wakeLock?.let { if (it.isHeld) it.release() }
        } catch (_: Exception) {
        }
        wakeLock = null
    }

    private fun acquire(activity: Activity) {
        // Prevents a second lock when one is already held.
        if (wakeLock?.isHeld == true) return
        try {
            val pm = activity.getSystemService(Activity.POWER_SERVICE) as PowerManager
            @Suppress("DEPRECATION")
            val wl = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                "valtavel:screen",
            )
            // Not reference-counted, so a single release() frees it.
            wl.setReferenceCounted(false)
            wl.acquire()
            wakeLock = wl
        } catch (_: Exception) {
            // After a failure, the screen stays on only through the view and window flags.
            wakeLock = null
        }
    }
}
