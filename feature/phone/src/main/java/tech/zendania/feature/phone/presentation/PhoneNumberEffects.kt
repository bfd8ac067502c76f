/*
 * Phone-number screen effects as a sealed class; OtpAndRegisterBiometrics alone carries data.
 */
package tech.zendania.feature.phone.presentation

import tech.zendania.core.common.Effect

sealed class PhoneNumberEffects : Effect {
    object TakeBiometrics : PhoneNumberEffects()
    object PaymentConfirmation : PhoneNumberEffects()
    /**
     * A data class, so two instances with the same phone number compare equal.
     */
    data class OtpAndRegisterBiometrics(val phoneNumber: String) : PhoneNumberEffects()
    object AddCard : PhoneNumberEffects()
    object Idle : PhoneNumberEffects()
}
