/*
 * The domain's single gateway to the payment backend. Every member except the success URL
 * suspends, so callers run them from coroutines. The card view model catches what these calls
 * throw and turns it into an error state. Several payment calls return a 3-D Secure page URL for
 * the caller to load, and reaching a page under threeDsSuccessUrl marks the payment done.
 */
package tech.zendania.core.domain

import tech.zendania.core.domain.payment.model.Card
import tech.zendania.core.domain.user.model.UserAuthState

/**
 * The payment service: transactions, sessions, users by phone number, SMS codes, saved cards,
 * payments with 3-D Secure, and passkeys with the device's passkey prompt. Each call acts on the
 * transaction and session of the payment under way.
 */
interface PaymentService {
    /** Where the 3-D Secure page sends the shopper once the bank has approved the payment. */
    val threeDsSuccessUrl: String

    /** Opens a transaction for [amount] with [tax]; returns its id. */
    suspend fun createTransaction(amount: Double, tax: Double): String

    /** Opens a session for the transaction, signed out; returns its id. */
    suspend fun createSession(): String

    /** The transaction's status, null until a payment was made. */
    suspend fun transactionStatus(): String?

    suspend fun authState(phoneNumber: String, countryCode: String?): UserAuthState

    /**
     * Whether an account exists for [phoneNumber].
     */
    suspend fun isRegistered(phoneNumber: String): Boolean

    /**
     * Whether the current session has a signed-in shopper. The card screen treats that as enough
     * to finish a new card's payment.
     */
    suspend fun isSignedIn(): Boolean

    /** Sends the SMS code to [phoneNumber]. */
    suspend fun sendOtp(phoneNumber: String)

    /** Registers and signs in [phoneNumber]; throws when [code] is not the one sent. */
    suspend fun verifyOtp(code: String, phoneNumber: String)

    /** The signed-in shopper's saved cards. */
    suspend fun cards(): List<Card>

    /** Pays the transaction with a new card; returns the 3-D Secure page URL. */
    suspend fun addCard(
        number: String,
        expiry: String,
        cvc: String,
        holder: String,
        browser: Map<String, String>,
    ): String

    /** Pays the transaction with a saved card; returns the 3-D Secure page URL, or null. */
    suspend fun confirmPayment(cardId: String, cvc: String?, browser: Map<String, String>): String?

    /** Whether [phoneNumber], or without one the device's shopper, has a passkey. */
    suspend fun hasPasskey(phoneNumber: String?): Boolean

    /** Creates a passkey on the device for [phoneNumber] and signs in with it. */
    suspend fun registerPasskey(phoneNumber: String?)

    /** Signs in with the passkey of [phoneNumber], or without one the device's. */
    suspend fun signInWithPasskey(phoneNumber: String?)
}
