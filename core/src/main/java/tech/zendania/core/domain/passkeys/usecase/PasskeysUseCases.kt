/*
 * The passkey steps of the checkout. Both the sign-in and the registration use cases read the
 * saved phone number, which may be null, and hand it to the service. They then fetch the
 * transaction status and report true only when it is exactly "succeeded". Any exception from the
 * service propagates to the caller. WebauthnResults lists the outcomes of these steps as Result
 * values for a view model to fold.
 */
package tech.zendania.core.domain.passkeys.usecase

import android.os.Build
import tech.zendania.core.common.Result
import tech.zendania.core.domain.PaymentService
import tech.zendania.core.domain.phone.PhoneNumberRepository
import tech.zendania.core.domain.transaction.usecase.GetTransactionStatus
import tech.zendania.core.domain.transaction.usecase.isSucceeded

sealed interface WebauthnResults : Result {
    object InFlight : WebauthnResults
    object ShowPasskeysTooltip : WebauthnResults
    object PaymentSucceeded : WebauthnResults
    object ConfirmPayment : WebauthnResults
    object FallbackOTP : WebauthnResults
    data class Error(val error: Throwable) : WebauthnResults
}

/** Passkeys need Android 9 (API 28) or later. */
class IsPasskeysSupported {
    operator fun invoke(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
}

class CheckIfUserHasBiometricsRegistered(
    private val service: PaymentService,
    private val phoneNumberRepository: PhoneNumberRepository,
) {
    /**
     * A null saved number is passed on as is, and the service then answers for the device's
     * shopper.
     */
    suspend operator fun invoke(): Boolean = service.hasPasskey(phoneNumberRepository.getPhoneNumber())
}

/** Signs in with the shopper's passkey; returns whether the transaction is paid. */
class AuthUserPasskeys(
    private val service: PaymentService,
    private val phoneNumberRepository: PhoneNumberRepository,
    private val transactionStatus: GetTransactionStatus,
) {
    suspend operator fun invoke(): Boolean {
        service.signInWithPasskey(phoneNumberRepository.getPhoneNumber())
        // The status is read only after sign-in returns, so a payment completed by that sign-in
        // counts. A null status gives false.
        return transactionStatus().isSucceeded
    }
}

/** Creates a passkey for the shopper and signs in with it; returns whether the transaction is paid. */
class RegisterUserPasskeys(
    private val service: PaymentService,
    private val phoneNumberRepository: PhoneNumberRepository,
    private val transactionStatus: GetTransactionStatus,
) {
    suspend operator fun invoke(): Boolean {
        service.registerPasskey(phoneNumberRepository.getPhoneNumber())
        // Same order as sign-in: the passkey is created first, then the status is checked, and a
        // null status gives false.
        return transactionStatus().isSucceeded
    }
}
