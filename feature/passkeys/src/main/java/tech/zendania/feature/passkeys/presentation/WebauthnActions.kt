/*
 * Defines the two actions the passkey flow accepts: start biometric authentication, or skip
 * passkeys.
 */
package tech.zendania.feature.passkeys.presentation

import tech.zendania.core.common.Action

sealed interface WebauthnActions : Action {
    object StartBiometricAuth : WebauthnActions
    object SkipPasskeys : WebauthnActions
}
