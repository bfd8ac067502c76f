/*
 * Drives each view model as Koin builds it for the screens: an action is dispatched, then effects
 * and state are read through takeEffects. startPayment plays the launcher's part by starting a
 * payment for the test number, and pay settles that transaction through the service directly.
 * withoutPasskeySupport lowers the reported SDK level, and tearDown restores it, because the
 * static field would otherwise carry over to later tests.
 */
package tech.zendania.app

import android.os.Build
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import tech.zendania.core.domain.PaymentService
import tech.zendania.core.domain.user.UserRepository
import tech.zendania.feature.launcher.presentation.LauncherActions
import tech.zendania.feature.launcher.presentation.LauncherSideEffects
import tech.zendania.feature.launcher.presentation.LauncherViewModel
import tech.zendania.feature.passkeys.presentation.WebauthnActions
import tech.zendania.feature.passkeys.presentation.WebauthnSideEffects
import tech.zendania.feature.passkeys.presentation.WebauthnState
import tech.zendania.feature.passkeys.presentation.WebauthnViewModel
import tech.zendania.feature.payment.presentation.CardsActions
import tech.zendania.feature.payment.presentation.CardsEffects
import tech.zendania.feature.payment.presentation.CardsState
import tech.zendania.feature.payment.presentation.CardsViewModel
import tech.zendania.feature.phone.presentation.OtpActions
import tech.zendania.feature.phone.presentation.OtpEffects
import tech.zendania.feature.phone.presentation.OtpViewModel
import tech.zendania.feature.phone.presentation.PhoneNumberActions
import tech.zendania.feature.phone.presentation.PhoneNumberEffects
import tech.zendania.feature.phone.presentation.PhoneNumberViewModel

/** The view models' branches, each built by Koin as the screens get them. */
@RunWith(RobolectricTestRunner::class)
class ViewModelsTest {
    private val phoneNumber = "+4915123456789"

    @After
    fun tearDown() {
        // Restores the SDK level before Koin stops, so each test starts at 35 unless it lowers it
        // itself.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        stopKoin()
    }

    /**
     * The tests calling this expect the branches the view models take when passkeys are not
     * available.
     */
    private fun withoutPasskeySupport() =
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.O)

    /** A payment under way for [phoneNumber], as the launcher starts it. */
    private fun startPayment(): List<LauncherSideEffects> = koin<LauncherViewModel>().run {
        // Drains the effects, so the payment has been started by the time the caller continues.
        dispatch(LauncherActions.StartPayment(12.5, 2.1, "DE", phoneNumber))
        takeEffects()
    }

    /**
     * Pays the current transaction without going through any card form.
     */
    private fun pay() = runBlocking { koin<PaymentService>().addCard("4242424242424242", "12/40", "123", "Jane", emptyMap()) }

    @Test
    fun guestCheckoutSetsTheGuestPrefAndAddsACard() {
        val viewModel = koin<PhoneNumberViewModel>()
        viewModel.dispatch(PhoneNumberActions.GuestCheckout)
        // A guest goes to the card form, and the guest choice is kept in the user repository.
        assertEquals(PhoneNumberEffects.AddCard, viewModel.takeEffects().last())
        assertTrue(koin<UserRepository>().isGuest())
    }

    @Test
    fun editingTheNumberGoesBackToThePhoneScreen() {
        val viewModel = koin<OtpViewModel>()
        viewModel.dispatch(OtpActions.EditPhoneNumber)
        assertEquals(OtpEffects.ChangePhoneNumber, viewModel.takeEffects().last())
    }

    @Test
    fun aFailedResendShowsTheErrorAndCanBeTriedAgain() {
        val viewModel = koin<OtpViewModel>()
        // No number has been saved, so the resend fails; the error shows in the state and the
        // processing flag is cleared, so the button can be used again.
        viewModel.dispatch(OtpActions.Resend)
        viewModel.takeEffects()
        val state = viewModel.observeState().value
        assertEquals("No phone number to send the code to", state.error)
        assertFalse(state.isProcessingResend)
    }

    @Test
    fun withoutPasskeySupportAPasskeyShopperVerifiesTheCode() {
        // The shopper is registered before the SDK level is lowered, and the launcher then sends
        // the passkey shopper to the code instead.
        registerShopper(phoneNumber, passkey = true)
        withoutPasskeySupport()
        assertEquals(LauncherSideEffects.VerifyOtpAndRegisterBiometrics(phoneNumber), startPayment().last())
    }

    @Test
    fun withoutPasskeySupportTheCodeLeadsToSavedCardsOrToANewCard() {
        registerShopper(phoneNumber)
        withoutPasskeySupport()
        // The registered number leads to confirming payments, and an unregistered one leads to
        // adding a card.
        for ((number, effect) in listOf(phoneNumber to OtpEffects.ConfirmPayments, "+4915199999999" to OtpEffects.AddCard)) {
            koin<LauncherViewModel>().run {
                dispatch(LauncherActions.StartPayment(12.5, 2.1, "DE", number))
                takeEffects()
            }
            val viewModel = koin<OtpViewModel>()
            viewModel.dispatch(OtpActions.SendOtp)
            viewModel.takeEffects()
            // Typing the full code is enough; no separate verify action is dispatched.
            viewModel.otpElement.controller.onValueChange(lastSmsCode())
            assertEquals(effect, viewModel.takeEffects().last())
        }
    }

    @Test
    fun withoutPasskeySupportThePasskeyStepFollowsTheTransactionStatus() {
        startPayment()
        withoutPasskeySupport()
        val viewModel = koin<WebauthnViewModel>()
        viewModel.dispatch(WebauthnActions.StartBiometricAuth)
        // Before the transaction is paid, the passkey step falls back to the code; after pay, the
        // same action reports success.
        assertEquals(WebauthnSideEffects.FallbackOTP, viewModel.takeEffects().last())
        pay()
        viewModel.dispatch(WebauthnActions.StartBiometricAuth)
        assertEquals(WebauthnSideEffects.PaymentSucceeded, viewModel.takeEffects().last())
    }

    @Test
    fun skippingPasskeysAfterPayingEndsThePayment() {
        startPayment()
        pay()
        val viewModel = koin<WebauthnViewModel>()
        viewModel.dispatch(WebauthnActions.SkipPasskeys)
        // Once the transaction is paid, skipping passkeys ends the payment.
        assertEquals(WebauthnSideEffects.PaymentSucceeded, viewModel.takeEffects().last())
    }

    @Test
    fun creatingAPasskeyForAnUnverifiedNumberShowsTheError() {
        startPayment()
        val viewModel = koin<WebauthnViewModel>()
        viewModel.dispatch(WebauthnActions.StartBiometricAuth)
        viewModel.takeEffects()
        val state = viewModel.observeState().value
        // The number from startPayment was never verified, so creating a passkey leaves an Error
        // state with this message.
        assertEquals("Verify the phone number before creating a passkey", (state as WebauthnState.Error).exception?.message)
    }

    @Test
    fun aSavedCardWithoutSecurityCodePaysWithoutThreeDsAndAWrongCodeIsRefused() {
        registerShopper(phoneNumber, passkey = true, cards = listOf("4242424242424242", "5555555555554444"))
        startPayment()
        // Signs in through the service directly, so GetCards finds the two saved cards in the
        // order they were added.
        runBlocking { koin<PaymentService>().signInWithPasskey(phoneNumber) }
        val viewModel = koin<CardsViewModel>()
        viewModel.dispatch(CardsActions.GetCards)
        viewModel.takeEffects()
        val (visa, mastercard) = (viewModel.observeState().value as CardsState.Cards).data
        // A code the service refuses makes the second card's payment end in an Error state with
        // this message.
        viewModel.cvcController.onValueChange("999")
        viewModel.dispatch(CardsActions.ConfirmPayment(mastercard.isSecurityCodeRequired, mastercard.id))
        viewModel.takeEffects()
        assertEquals(CardsState.Error("The security code is not valid"), viewModel.observeState().value)
        // The test expects the first card to need no code and to be paid without 3-D Secure.
        viewModel.dispatch(CardsActions.ConfirmPayment(visa.isSecurityCodeRequired, visa.id))
        assertEquals(CardsEffects.PaymentSucceeded, viewModel.takeEffects().last())
    }

    @Test
    fun onlyTheSuccessUrlEndsAGuestsNewCardPayment() {
        startPayment()
        koin<UserRepository>().changeGuestPref(true)
        val viewModel = koin<CardsViewModel>()
        viewModel.dispatch(CardsActions.RedirectionUrlLoaded("https://bank.example/challenge", true))
        // The lists are exact: any other URL gives only Idle, and only the success URL gives
        // PaymentSucceeded.
        assertEquals(listOf(CardsEffects.Idle), viewModel.takeEffects())
        viewModel.dispatch(CardsActions.RedirectionUrlLoaded(koin<PaymentService>().threeDsSuccessUrl, true))
        assertEquals(listOf(CardsEffects.PaymentSucceeded), viewModel.takeEffects())
    }

    @Test
    fun addingACardWithoutAPaymentShowsTheError() {
        val viewModel = koin<CardsViewModel>()
        // No payment was started, so there is no session and the state shows that error.
        viewModel.dispatch(CardsActions.AddCard())
        viewModel.takeEffects()
        assertEquals(CardsState.Error("No session"), viewModel.observeState().value)
    }
}
