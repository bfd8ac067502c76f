/*
 * One-off effects requesting registration, a payment method, OTP and biometric setup,
 * authentication, or nothing.
 */
package tech.zendania.feature.launcher.presentation

import tech.zendania.core.common.Effect

sealed class LauncherSideEffects : Effect {

    object RegisterUserWithPhoneNumber : LauncherSideEffects()

    object AddRequiredPaymentMethod : LauncherSideEffects()

    data class VerifyOtpAndRegisterBiometrics(
        val phoneNumber: String
    ) : LauncherSideEffects()

    /**
     * Unlike the matching result, this effect carries no phone number.
     */
    object AuthBiometrics : LauncherSideEffects()

    object Idle : LauncherSideEffects()
}
