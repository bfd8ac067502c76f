/*
 * Lists the effects the passkey flow can emit as Effect values: idle, payment succeeded, confirm
 * payment, or fall back to OTP.
 */
package tech.zendania.feature.passkeys.presentation

import tech.zendania.core.common.Effect

sealed class WebauthnSideEffects : Effect {
    object Idle : WebauthnSideEffects()
    object PaymentSucceeded : WebauthnSideEffects()
    object ConfirmPayment : WebauthnSideEffects()
    object FallbackOTP : WebauthnSideEffects()
}
