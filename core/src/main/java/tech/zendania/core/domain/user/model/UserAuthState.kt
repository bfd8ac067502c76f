/*
 * The closed set of next steps a shopper can face; only the biometric states carry a phone number.
 */
package tech.zendania.core.domain.user.model

sealed class UserAuthState {
    object Empty : UserAuthState()
    object RequiresPhoneNumber : UserAuthState()
    object RequiresPaymentMethod : UserAuthState()
    data class RequiresBiometricAuth(val phoneNumber: String) : UserAuthState()
    data class RequiresOtpAndBiometricRegistration(val phoneNumber: String) : UserAuthState()
}
