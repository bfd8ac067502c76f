/*
 * A preferences file holding whether the shopper chose to pay as a guest.
 */
package tech.zendania.core.domain.user

import android.content.Context

/** The shopper's choices for the payment under way, kept on the device. */
class UserRepository(context: Context) {
    private val prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE)

    fun changeGuestPref(isGuest: Boolean) {
        prefs.edit().putBoolean(GUEST, isGuest).apply()
    }

    /**
     * False when the flag was never set, and again after clearAllUserPrefs.
     */
    fun isGuest(): Boolean = prefs.getBoolean(GUEST, false)

    /**
     * Removes every key in this file, not only the guest flag.
     */
    fun clearAllUserPrefs() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val GUEST = "guest"
    }
}
