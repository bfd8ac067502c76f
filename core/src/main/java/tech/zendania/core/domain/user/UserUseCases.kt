/*
 * Forwards sign-in, registration and code-check questions to the service. Only the auth-state
 * lookup adds logic of its own.
 */
package tech.zendania.core.domain.user

import tech.zendania.core.domain.PaymentService
import tech.zendania.core.domain.user.model.UserAuthState

/** How the shopper with [phoneNumber] goes on; Empty when no number was given. */
class GetUserAuthStateInteractor(private val service: PaymentService) {
    /**
     * A null, empty or whitespace-only number returns Empty without calling the service. In the
     * else branch, the smart cast makes phoneNumber non-null.
     */
    suspend operator fun invoke(phoneNumber: String?, countryCode: String?): UserAuthState =
        if (phoneNumber.isNullOrBlank()) UserAuthState.Empty
        else service.authState(phoneNumber, countryCode)
}

class CheckIfUserIsSignedIn(private val service: PaymentService) {
    suspend operator fun invoke(): Boolean = service.isSignedIn()
}

class CheckIfUserIsRegisteredWithPhoneNumber(private val service: PaymentService) {
    suspend operator fun invoke(phoneNumber: String): Boolean = service.isRegistered(phoneNumber)
}

class VerifyOtp(private val service: PaymentService) {
    /**
     * Whatever the service throws for a wrong code reaches the caller unchanged.
     */
    suspend operator fun invoke(code: String, phoneNumber: String) = service.verifyOtp(code, phoneNumber)
}
