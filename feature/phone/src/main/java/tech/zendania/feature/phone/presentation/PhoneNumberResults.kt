/*
 * Closed hierarchy of Result values: four variants are singleton objects, two data classes carry a
 * phone number string, and Error wraps a Throwable.
 */
package tech.zendania.feature.phone.presentation

import tech.zendania.core.common.Result

sealed class PhoneNumberResults : Result {
    object InFlight : PhoneNumberResults()

    object PaymentConfirmation : PhoneNumberResults()

    data class OtpAndRegisterBiometrics(val phoneNumber: String) : PhoneNumberResults()

    data class AuthBiometrics(val phoneNumber: String) : PhoneNumberResults()

    object AddCard : PhoneNumberResults()

    object GuestCheckout : PhoneNumberResults()

    data class Error(val throwable: Throwable) : PhoneNumberResults()
}
