/*
 * Stores two one-way flags about the passkeys offer in a private preferences file: whether the
 * tooltip was seen and whether the offer was skipped.
 */
package tech.zendania.core.domain.passkeys

import android.content.Context

/** What the shopper did with the passkeys offer, kept on the device. */
class WebauthnRepository(context: Context) {
    private val prefs = context.getSharedPreferences("webauthn", Context.MODE_PRIVATE)

    fun didUserViewPasskeysTooltip(): Boolean = prefs.getBoolean(TOOLTIP_VIEWED, false)

    /**
     * apply writes in the background but updates memory at once, so a read right after sees true.
     */
    fun userViewedPasskeysTooltip() {
        prefs.edit().putBoolean(TOOLTIP_VIEWED, true).apply()
    }

    fun skipPasskeysOnce() {
        prefs.edit().putBoolean(SKIPPED, true).apply()
    }

    private companion object {
        const val TOOLTIP_VIEWED = "tooltip_viewed"
        const val SKIPPED = "skipped"
    }
}
