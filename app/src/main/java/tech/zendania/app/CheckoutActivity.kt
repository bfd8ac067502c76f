/*
 * Reads the merchant's amounts and optional phone details from the launching intent, then builds
 * the whole checkout as one Compose navigation graph inside the theme, the Koin context and a
 * composition local holding the total. The launcher graph gets the nav controller and the raw
 * extras, while every other feature graph gets only the shared onDestination callback. That
 * callback is the single way out: it navigates to any screen's route, except
 * PaymentScreen.Success, which sets RESULT_OK and finishes the activity.
 */
package tech.zendania.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import org.koin.androidx.compose.KoinAndroidContext
import tech.zendania.components.ui.LocalTotalAmount
import tech.zendania.components.ui.PaymentScreen
import tech.zendania.feature.launcher.ui.launcherNavigation
import tech.zendania.feature.passkeys.ui.biometricsNavigation
import tech.zendania.feature.payment.ui.addCardsNavigation
import tech.zendania.feature.payment.ui.paymentConfirmationNavigation
import tech.zendania.feature.payment.ui.paymentMethodsScreen
import tech.zendania.feature.phone.ui.otpNavigation
import tech.zendania.feature.phone.ui.phoneNumberNavigation

/**
 * The checkout: a merchant app starts it with the total, the tax and optionally the shopper's
 * phone number and its country; it ends with RESULT_OK once the payment has succeeded.
 */
class CheckoutActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getDoubleExtra falls back to 0.0 when the extra is absent, so a launch without amounts
        // reaches the launcher with a zero total and zero tax; the journey tests show that a zero
        // total brings the "amount must be more than zero" error.
        val total = intent.getDoubleExtra(EXTRA_TOTAL, 0.0)
        val tax = intent.getDoubleExtra(EXTRA_TAX, 0.0)
        // Both strings are null when absent and are passed on unchanged; the launcher decides from
        // them which screen comes first.
        val phoneNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER)
        val countryCode = intent.getStringExtra(EXTRA_COUNTRY_CODE)
        setContent {
            MaterialTheme {
                Surface {
                    KoinAndroidContext {
                        // Provides the total to every screen in the graph, so screens can read it
                        // without it being passed through each navigation function.
                        CompositionLocalProvider(LocalTotalAmount provides total) {
                            val navController = rememberNavController()
                            // Success is never navigated to: reaching it ends the activity, and
                            // RESULT_OK is the result the caller sees.
                            val onDestination: (PaymentScreen) -> Unit = { screen ->
                                if (screen == PaymentScreen.Success) {
                                    setResult(RESULT_OK)
                                    finish()
                                } else {
                                    navController.navigate(screen.route)
                                }
                            }
                            NavHost(navController, startDestination = PaymentScreen.Launcher.route) {
                                // Only the launcher gets the nav controller itself and the extras,
                                // so it picks the first real screen by navigating directly.
                                launcherNavigation(navController, total, tax, phoneNumber, countryCode)
                                phoneNumberNavigation(onDestination)
                                otpNavigation(onDestination)
                                biometricsNavigation(onDestination)
                                addCardsNavigation(onDestination)
                                paymentConfirmationNavigation(onDestination)
                                // This graph gets no callback, so it has no way to reach Success
                                // or finish the activity.
                                paymentMethodsScreen()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The intent keys shared by merchant apps and by the tests' startCheckout helper.
     */
    companion object {
        const val EXTRA_TOTAL = "total"
        const val EXTRA_TAX = "tax"
        const val EXTRA_PHONE_NUMBER = "phone_number"
        const val EXTRA_COUNTRY_CODE = "country_code"
    }
}
