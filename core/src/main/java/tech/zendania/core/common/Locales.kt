/*
 * Reads the country from the default locale on every call, so the result follows locale changes.
 */
package tech.zendania.core.common

import java.util.Locale

object Locales {
    /** The device's country as an ISO 3166 region code, such as "US". */
    fun currentCountry(): String = Locale.getDefault().country
}
