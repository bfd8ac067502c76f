/*
 * Enumerates launcher results, from in-flight loading through missing prerequisites to errors.
 */
package tech.zendania.feature.launcher.presentation

import tech.zendania.core.common.Result

sealed interface LauncherResults : Result {

    object InFlight : LauncherResults

    object PhoneNumberRequired : LauncherResults

    object PaymentMethodMissing : LauncherResults

    /**
     * Both phone-carrying results hold a non-null number, unlike the nullable one in StartPayment.
     */
    data class OtpAndBiometricsRegistrationRequired(
        val phoneNumber: String
    ) : LauncherResults

    data class AuthBiometrics(
        val phoneNumber: String
    ) : LauncherResults

    data class Error(val error: Throwable) : LauncherResults
}
