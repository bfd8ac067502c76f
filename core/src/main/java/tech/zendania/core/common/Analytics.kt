/*
 * Sends each message to Logcat at debug level under the "Analytics" tag.
 */
package tech.zendania.core.common

import android.util.Log

/** Writes the checkout's events to Logcat. */
class Analytics {
    fun log(message: String) {
        Log.d("Analytics", message)
    }
}
