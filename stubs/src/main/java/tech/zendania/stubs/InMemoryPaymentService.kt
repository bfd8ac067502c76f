/*
 * STAND-IN: the payment service cannot be had here, so this in-memory replacement does its work
 * for the checkout: transactions, sessions, users by phone number, SMS codes (written to Logcat
 * instead of sent), saved cards, payments whose bank passes every 3-D Secure check, and passkeys
 * with the device's passkey prompt (which always approves). Everything is lost with the process.
 */
package tech.zendania.stubs

import android.net.Uri
import android.util.Log
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.security.SecureRandom
import java.util.UUID
import tech.zendania.core.domain.PaymentService
import tech.zendania.core.domain.payment.model.Card
import tech.zendania.core.domain.transaction.usecase.STATUS_SUCCEEDED
import tech.zendania.core.domain.user.model.UserAuthState

class InMemoryPaymentService : PaymentService {

    private class Transaction(val id: String) {
        var status: String? = null
    }

    private class SavedCard(val card: Card, val cvc: String)

    private val random = SecureRandom()
    private val phoneNumbers = PhoneNumberUtil.getInstance()
    private val registered = mutableSetOf<String>()
    private val serverPasskeys = mutableSetOf<String>()
    private val devicePasskeys = mutableListOf<String>()
    private val codes = mutableMapOf<String, String>()
    private val cardsByUser = mutableMapOf<String, MutableList<SavedCard>>()

    private var transaction: Transaction? = null
    private var sessionId: String? = null
    private var signedIn: String? = null
    private var unclaimedCards = mutableListOf<SavedCard>()

    override val threeDsSuccessUrl = "https://3ds.checkout.invalid/success"

    override suspend fun createTransaction(amount: Double, tax: Double): String {
        require(amount > 0) { "The amount must be more than zero" }
        require(tax in 0.0..amount) { "The tax must be between zero and the amount" }
        return Transaction(UUID.randomUUID().toString()).also { transaction = it }.id
    }

    override suspend fun createSession(): String {
        checkNotNull(transaction) { "No transaction" }
        signedIn = null
        unclaimedCards = mutableListOf()
        return UUID.randomUUID().toString().also { sessionId = it }
    }

    override suspend fun transactionStatus(): String? = currentTransaction().status

    override suspend fun authState(phoneNumber: String, countryCode: String?): UserAuthState {
        val user = e164(phoneNumber, countryCode) ?: return UserAuthState.RequiresPhoneNumber
        return when (user) {
            in serverPasskeys -> UserAuthState.RequiresBiometricAuth(user)
            in registered -> UserAuthState.RequiresOtpAndBiometricRegistration(user)
            else -> UserAuthState.RequiresPaymentMethod
        }
    }

    override suspend fun isRegistered(phoneNumber: String) = user(phoneNumber) in registered

    override suspend fun isSignedIn() = signedIn != null

    override suspend fun sendOtp(phoneNumber: String) {
        val user = user(phoneNumber)
        val code = codes.getOrPut(user) { "%06d".format(random.nextInt(1_000_000)) }
        Log.i(SMS_TAG, "To $user: $code is your verification code")
    }

    override suspend fun verifyOtp(code: String, phoneNumber: String) {
        val user = user(phoneNumber)
        require(codes[user] == code) { "The verification code is not valid" }
        codes.remove(user)
        registered += user
        signIn(user)
    }

    override suspend fun cards(): List<Card> =
        signedIn?.let { user -> cardsByUser[user]?.map { it.card } }.orEmpty()

    override suspend fun addCard(
        number: String,
        expiry: String,
        cvc: String,
        holder: String,
        browser: Map<String, String>,
    ): String {
        val digits = number.filter(Char::isDigit)
        val brand = brandOf(digits)
        val card = Card(UUID.randomUUID().toString(), brand, digits.takeLast(4), holder, brand != VISA)
        val saved = SavedCard(card, cvc)
        signedIn?.let { cardsByUser.getOrPut(it) { mutableListOf() } += saved } ?: unclaimedCards.add(saved)
        pay()
        return threeDsPage(browser)
    }

    override suspend fun confirmPayment(cardId: String, cvc: String?, browser: Map<String, String>): String? {
        val user = checkNotNull(signedIn) { "Sign in to pay with a saved card" }
        val saved = cardsByUser[user]?.firstOrNull { it.card.id == cardId }
            ?: throw IllegalArgumentException("No such card")
        if (saved.card.isSecurityCodeRequired) {
            require(cvc == saved.cvc) { "The security code is not valid" }
        }
        pay()
        return if (saved.card.isSecurityCodeRequired) threeDsPage(browser) else null
    }

    override suspend fun hasPasskey(phoneNumber: String?): Boolean =
        phoneNumber?.let { user(it) in serverPasskeys } ?: devicePasskeys.isNotEmpty()

    override suspend fun registerPasskey(phoneNumber: String?) {
        val user = phoneNumber?.let(::user) ?: signedIn ?: error("No phone number to create a passkey for")
        check(user in registered) { "Verify the phone number before creating a passkey" }
        serverPasskeys += user
        if (user !in devicePasskeys) devicePasskeys += user
        signIn(user)
    }

    override suspend fun signInWithPasskey(phoneNumber: String?) {
        val user = phoneNumber?.let(::user)?.takeIf { it in devicePasskeys }
            ?: devicePasskeys.firstOrNull().takeIf { phoneNumber == null }
            ?: error("No passkey for this phone number on this device")
        check(user in serverPasskeys) { "This passkey is not registered" }
        signIn(user)
    }

    private fun signIn(user: String) {
        signedIn = user
        cardsByUser.getOrPut(user) { mutableListOf() } += unclaimedCards
        unclaimedCards = mutableListOf()
    }

    private fun pay() {
        checkNotNull(sessionId) { "No session" }
        currentTransaction().status = STATUS_SUCCEEDED
    }

    private fun currentTransaction() = checkNotNull(transaction) { "No transaction" }

    private fun threeDsPage(browser: Map<String, String>): String {
        val language = browser["browserLanguage"] ?: "en"
        val html = "<html lang=\"$language\"><body onload=\"location.replace('$threeDsSuccessUrl')\">" +
            "3-D Secure: approved</body></html>"
        return "data:text/html," + Uri.encode(html)
    }

    private fun e164(phoneNumber: String, countryCode: String?): String? = try {
        phoneNumbers.parse(phoneNumber, countryCode ?: "ZZ")
            .takeIf(phoneNumbers::isValidNumber)
            ?.let { phoneNumbers.format(it, PhoneNumberUtil.PhoneNumberFormat.E164) }
    } catch (e: NumberParseException) {
        null
    }

    private fun user(phoneNumber: String) =
        e164(phoneNumber, null) ?: throw IllegalArgumentException("$phoneNumber is not a valid phone number")

    private fun brandOf(digits: String): String = when {
        digits.startsWith("4") -> VISA
        digits.take(2).toIntOrNull() in 51..55 || digits.take(4).toIntOrNull() in 2221..2720 -> "Mastercard"
        digits.startsWith("34") || digits.startsWith("37") -> "American Express"
        else -> "Card"
    }

    private companion object {
        const val SMS_TAG = "SMS"
        const val VISA = "Visa"
    }
}
