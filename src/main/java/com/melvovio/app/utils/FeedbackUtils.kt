package com.melvovio.app.utils

import android.app.Activity
import android.view.HapticFeedbackConstants

/**
 * Haptic feedback on the activity's window, given after a delay so it follows the toast of an
 * incoming message.
 */
object FeedbackUtils {
    fun delay(activity: Activity, delayMs: Long) {
        val view = activity.window.decorView
        // Runs on the main thread after delayMs. It is not cancelled when the activity closes
        // first.
        view.postDelayed({ view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP) }, delayMs)
    }
}
