/*
 * Sealed set of OTP screen effects; every member is a data-free object, so an exhaustive when
 * needs no else branch.
 */
package tech.zendania.feature.phone.presentation

import tech.zendania.core.common.Effect

sealed interface OtpEffects : Effect {

    object TakeBiometrics : OtpEffects

    object ConfirmPayments : OtpEffects

    object SuccessTransaction : OtpEffects

    object AddCard : OtpEffects

    object ChangePhoneNumber : OtpEffects

    object RequestOtpFocus : OtpEffects

    object ShowSuccessResend : OtpEffects

    object Idle : OtpEffects
}
