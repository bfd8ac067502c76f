/*
 * Runs the shopper's journeys end to end through CheckoutActivity under Robolectric, finding and
 * clicking nodes by their visible text. The empty compose rule attaches to whichever activity
 * startCheckout launched. Tests that start the checkout twice close the first scenario with use,
 * so the second run's nodes are the only ones found. Koin is stopped after each test, so each test
 * begins with a fresh in-memory payment service.
 */
package tech.zendania.app

import android.app.Activity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.compose.KoinAndroidContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import tech.zendania.core.domain.PaymentService
import tech.zendania.feature.payment.ui.PaymentMethodsScreen

/** The shopper's jobs, through the launcher Activity as a merchant app starts it. */
@RunWith(RobolectricTestRunner::class)
class JourneysTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() = stopKoin()

    /**
     * Asserts that a node with this exact text exists and returns it.
     */
    private fun shows(text: String) = compose.onNodeWithText(text).assertExists()

    @Test
    fun withoutPhoneNumberTheShopperTypesOneAndPaysByCard() {
        // With no phone number, the launcher shows the default total, and Pay now stays disabled
        // until a complete number has been typed.
        startCheckout().use {
            shows("Total: 12.50")
            compose.onNodeWithText("Pay now").assertIsNotEnabled()
            compose.onNodeWithText("Phone number").performTextInput("+49 1512 3456789")
            compose.onNodeWithText("Pay now").assertIsEnabled().performClick()
            shows("Card number")
        }

        // A second checkout in the same process shows the number typed in the first run, in its
        // E.164 form.
        startCheckout()
        shows("+4915123456789")
    }

    @Test
    fun newShopperPaysByCardVerifiesTheCodeAndCreatesAPasskey() {
        // An unknown number with its country goes straight to the card form; Add stays disabled
        // until all four fields are valid.
        val scenario = startCheckout(phoneNumber = "+4915123456789", countryCode = "DE")
        compose.onNodeWithText("Add").assertIsNotEnabled()
        compose.onNodeWithText("Card number").performTextInput("4242 4242 4242 4242")
        compose.onNodeWithText("Expiry (MM/YY)").performTextInput("12/40")
        compose.onNodeWithText("CVC").performTextInput("123")
        compose.onNodeWithText("Name on card").performTextInput("Jane Doe")
        compose.onNodeWithText("Add").assertIsEnabled().performClick()
        compose.waitForIdle()
        // waitForIdle first, so the 3-D Secure web view exists when completeThreeDs looks for it.
        scenario.completeThreeDs()
        shows("+4915123456789")
        compose.onNodeWithText("Verification code").performTextInput(lastSmsCode())
        // After the code is verified, the passkey offer appears, and creating a passkey ends the
        // checkout with RESULT_OK.
        shows("Safer with passkeys")
        compose.onNodeWithText("Create a passkey").performClick()
        compose.waitForIdle()
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
    }

    @Test
    fun registeredShopperGetsTheCodeOnArrivalAndCorrectsAWrongOne() {
        registerShopper("+4915123456789")
        // Clears the log so that lastSmsCode reads the code sent on arrival, not the one from
        // registration.
        ShadowLog.clear()
        startCheckout(phoneNumber = "+4915123456789", countryCode = "DE")
        shows("+4915123456789")
        val code = lastSmsCode()
        // Picks a six-digit code that surely differs from the real one.
        compose.onNodeWithText("Verification code").performTextInput(if (code == "000000") "111111" else "000000")
        shows("The verification code is not valid")
        // Replacement rather than input, so the wrong code is overwritten instead of appended to.
        compose.onNodeWithText("Verification code").performTextReplacement(code)
        shows("Safer with passkeys")
    }

    @Test
    fun resendSendsTheCodeAgainAndSaysSo() {
        registerShopper("+4915123456789")
        startCheckout(phoneNumber = "+4915123456789", countryCode = "DE")
        shows("+4915123456789")
        // Counts the logged messages first, so the assertion checks that Resend sent exactly one
        // more.
        val sent = ShadowLog.getLogsForTag("SMS").size
        compose.onNodeWithText("Resend").performClick()
        compose.waitForIdle()
        assertEquals("Verification code sent", ShadowToast.getTextOfLatestToast())
        assertEquals(sent + 1, ShadowLog.getLogsForTag("SMS").size)
    }

    @Test
    fun skippingTheCodeAddsACardUnlessTheTransactionIsPaid() {
        registerShopper("+4915123456789")
        startCheckout(phoneNumber = "+4915123456789", countryCode = "DE").use {
            // The transaction is not yet paid, so skipping the code leads to the card form.
            compose.onNodeWithText("Skip").performClick()
            shows("Card number")
        }

        val scenario = startCheckout(phoneNumber = "+4915123456789", countryCode = "DE")
        compose.waitForIdle()
        // Pays the transaction through the service directly after the launcher has created it, so
        // Skip now finds it paid and ends with RESULT_OK.
        runBlocking { koin<PaymentService>().addCard("4242424242424242", "12/40", "123", "Jane", emptyMap()) }
        compose.onNodeWithText("Skip").performClick()
        compose.waitForIdle()
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
    }

    @Test
    fun shopperWithAPasskeySeesTheTooltipOnceAndWithoutCardsAddsOne() {
        // The tooltip shows on the first checkout only; without saved cards, creating the passkey
        // leads to the card form, and the second checkout goes straight there.
        registerShopper("+4915123456789", passkey = true)
        startCheckout(phoneNumber = "+4915123456789", countryCode = "DE").use {
            shows("Safer with passkeys")
            compose.onNodeWithText("Create a passkey").performClick()
            shows("Card number")
        }

        startCheckout(phoneNumber = "+4915123456789", countryCode = "DE")
        compose.onNodeWithText("Safer with passkeys").assertDoesNotExist()
        shows("Card number")
    }

    @Test
    fun skippingPasskeysFallsBackToTheCode() {
        registerShopper("+4915123456789", passkey = true)
        startCheckout(phoneNumber = "+4915123456789", countryCode = "DE")
        compose.onNodeWithText("Skip").performClick()
        shows("Verification code")
    }

    @Test
    fun passkeySignInShowsTheSavedCardsAndPaysWithTheSecondOne() {
        registerShopper("+4915123456789", passkey = true, cards = listOf("4242424242424242", "5555555555554444"))
        // No phone number is passed: the shopper signs in by passkey AutoFill, no CVC field shows
        // until a card needing one is selected, and the second card is paid with its code.
        val scenario = startCheckout()
        compose.onNodeWithContentDescription("Passkeys AutoFill").performClick()
        shows("Select a card")
        compose.onNodeWithText("Visa •••• 4242", substring = true).assertExists()
        compose.onNodeWithText("CVC").assertDoesNotExist()
        compose.onNodeWithText("Mastercard •••• 4444", substring = true).performClick()
        compose.onNodeWithText("CVC").performTextInput("123")
        compose.onNodeWithText("Pay").performClick()
        compose.waitForIdle()
        scenario.completeThreeDs()
        compose.waitForIdle()
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
    }

    @Test
    fun passkeySignInWithoutAPasskeyShowsTheError() {
        startCheckout()
        compose.onNodeWithContentDescription("Passkeys AutoFill").performClick()
        // With no shopper registered, the passkey sign-in fails with this message.
        shows("No passkey for this phone number on this device")
    }

    @Test
    fun launcherSendsAnInvalidNumberToThePhoneScreenAndShowsFailures() {
        // A number too short for its country lands on the phone screen, and a zero total shows the
        // amount error.
        startCheckout(phoneNumber = "+49 123", countryCode = "DE").use { shows("Pay now") }

        startCheckout(total = 0.0, tax = 0.0)
        shows("The amount must be more than zero")
    }

    @Test
    fun paymentMethodsListsTheSavedCards() {
        // The shopper is seeded after the launcher has started, then the whole content is replaced
        // by the payment methods screen alone, inside a fresh Koin context.
        startCheckout().onActivity { activity ->
            registerShopper("+4915123456789", cards = listOf("4242424242424242", "5555555555554444"))
            activity.setContent { KoinAndroidContext { PaymentMethodsScreen() } }
        }
        shows("Visa •••• 4242  Jane Doe")
        shows("Mastercard •••• 4444  Jane Doe")
    }
}
