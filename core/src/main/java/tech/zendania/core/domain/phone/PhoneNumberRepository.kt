/*
 * Keeps one phone number and its country in a private preferences file, and each save overwrites
 * both.
 */
package tech.zendania.core.domain.phone

import android.content.Context

/** The shopper's phone number and its country, kept on the device across payments. */
class PhoneNumberRepository(context: Context) {
    private val prefs = context.getSharedPreferences("phone", Context.MODE_PRIVATE)

    /**
     * Null until the first save.
     */
    fun getPhoneNumber(): String? = prefs.getString(PHONE_NUMBER, null)

    fun savePhoneNumber(phoneNumber: String, countryCode: String?) {
        // A null country removes the stored country key, as putString with null does in
        // SharedPreferences.
        prefs.edit().putString(PHONE_NUMBER, phoneNumber).putString(COUNTRY_CODE, countryCode).apply()
    }

    private companion object {
        const val PHONE_NUMBER = "phone_number"
        const val COUNTRY_CODE = "country_code"
    }
}
