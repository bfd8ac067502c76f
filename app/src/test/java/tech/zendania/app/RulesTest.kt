/*
 * Checks the form controllers and the domain use cases that the journeys rest on, each in
 * isolation, under Robolectric with the application's Koin graph. Phone numbers are complete only
 * when valid for the country read from their prefix. The code field takes six digits, and the card
 * form needs a Luhn-valid number, a month not yet past, a CVC and a name. The use cases keep one
 * code until it is verified and give the transaction its status once a card pays.
 */
package tech.zendania.app

import java.time.YearMonth
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import tech.zendania.components.ui.CardDetailsSectionController
import tech.zendania.components.ui.IdentifierSpec
import tech.zendania.components.ui.OTPController
import tech.zendania.components.ui.OTPElement
import tech.zendania.components.ui.PhoneNumberController
import tech.zendania.components.ui.PhoneNumberFormatter
import tech.zendania.core.domain.PaymentService
import tech.zendania.core.domain.payment.usecase.DetectSuccessStepFromUrl
import tech.zendania.core.domain.phone.usecase.SavePhoneNumber
import tech.zendania.core.domain.phone.usecase.SendOtp
import tech.zendania.core.domain.transaction.usecase.GetTransactionStatus
import tech.zendania.core.domain.transaction.usecase.hasStatus
import tech.zendania.core.domain.transaction.usecase.isSucceeded
import tech.zendania.core.domain.user.CheckIfUserIsRegisteredWithPhoneNumber
import tech.zendania.core.domain.user.VerifyOtp

/** The rules of the form fields and the use cases that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @After
    fun tearDown() = stopKoin()

    @Test
    fun aPhoneNumberIsCompleteOnlyWhenValidForItsCountry() = runBlocking {
        // Starts with an empty value and the US; typing an international prefix switches the
        // controller's country to DE.
        val controller = PhoneNumberController.createPhoneNumberController("", "US")
        // Sets the value, then takes the first completeness value the controller emits for it.
        val complete = { number: String -> controller.onValueChange(number); runBlocking { controller.isComplete().first() } }
        assertFalse(complete(""))
        assertFalse(complete("+49 1512"))
        assertTrue(complete("+49 1512 3456789"))
        assertEquals("DE", controller.countryCode)
        assertEquals("+4915123456789", controller.getE164PhoneNumber("+49 1512 3456789"))
        // A number without a leading plus is still complete and gets the +1 prefix in E.164 form.
        assertTrue(complete("(201) 555-0123"))
        assertEquals("+12015550123", controller.getE164PhoneNumber("(201) 555-0123"))
        assertEquals("DE", PhoneNumberFormatter.forPrefix("+4915123456789")?.countryCode)
        // A number without a plus-country prefix gives no formatter.
        assertNull(PhoneNumberFormatter.forPrefix("015123456789"))
    }

    @Test
    fun theCodeIsCompleteAtSixDigitsOnly() = runBlocking {
        val element = OTPElement(IdentifierSpec("Otp"), OTPController(6))
        // A letter among the digits leaves fewer than six, so the code is not complete.
        element.controller.onValueChange("12a345")
        assertFalse(element.formFieldValueFlow.first().single().second.isComplete)
        element.controller.onValueChange("1234567")
        // Seven digits are cut to the first six, which make the code complete.
        assertEquals("123456", element.formFieldValueFlow.first().single().second.value)
        assertTrue(element.formFieldValueFlow.first().single().second.isComplete)
    }

    @Test
    fun aCardIsCompleteWithAValidNumberAFutureExpiryACvcAndAName() = runBlocking {
        // Pins the current month to December 2026, so the expiry checks do not depend on the date
        // the test runs.
        val card = CardDetailsSectionController(now = { YearMonth.of(2026, 12) })
        card.number.onValueChange("4242 4242 4242 4242")
        // The current month itself still counts as a valid expiry.
        card.expiry.onValueChange("12/26")
        card.cvc.onValueChange("123")
        card.holder.onValueChange("Jane Doe")
        assertTrue(card.isComplete.first())
        // Changing only the last digit breaks the Luhn checksum.
        card.number.onValueChange("4242 4242 4242 4241")
        assertFalse(card.isComplete.first())
        card.number.onValueChange("4242 4242 4242 4242")
        // 11/26 is before the pinned month, and 13/30 has no such month.
        card.expiry.onValueChange("11/26")
        assertFalse(card.isComplete.first())
        card.expiry.onValueChange("13/30")
        assertFalse(card.isComplete.first())
    }

    @Test
    fun theCodeIsKeptUntilVerifiedAndAWrongOneIsRefused() = runBlocking {
        val number = "+4915123456789"
        koin<SavePhoneNumber>()(number, "DE")
        // Sending twice before verifying logs the same code both times.
        koin<SendOtp>()()
        val code = lastSmsCode()
        koin<SendOtp>()()
        assertEquals(code, lastSmsCode())
        val wrong = if (code == "000000") "111111" else "000000"
        // A wrong code throws IllegalArgumentException and leaves the number unregistered; only
        // the right code registers it.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { koin<VerifyOtp>()(wrong, number) } }
        assertFalse(koin<CheckIfUserIsRegisteredWithPhoneNumber>()(number))
        koin<VerifyOtp>()(code, number)
        assertTrue(koin<CheckIfUserIsRegisteredWithPhoneNumber>()(number))
    }

    @Test
    fun aPaymentGivesTheTransactionItsStatusAndItsPageLeadsToTheSuccessUrl() = runBlocking {
        val service = koin<PaymentService>()
        service.createTransaction(12.5, 2.1)
        service.createSession()
        // A new transaction has no status until a card pays it.
        assertFalse(koin<GetTransactionStatus>()().hasStatus())
        // addCard returns the 3-D Secure page URL for this payment.
        val page = service.addCard("4242424242424242", "12/40", "123", "Jane", emptyMap())
        val status = koin<GetTransactionStatus>()()
        assertTrue(status.hasStatus() && status.isSucceeded)
        val detect = koin<DetectSuccessStepFromUrl>()
        // The page URL itself is not a success step; the success URL is found in it only after
        // URL-decoding.
        assertFalse(detect(page))
        assertTrue(java.net.URLDecoder.decode(page, "UTF-8").contains(service.threeDsSuccessUrl))
        assertTrue(detect(service.threeDsSuccessUrl))
    }
}
