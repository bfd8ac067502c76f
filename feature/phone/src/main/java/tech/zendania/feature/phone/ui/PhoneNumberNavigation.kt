/*
 * Adds the phone-number and OTP destinations to a Compose navigation graph, each bound to its own
 * PaymentScreen route.
 */
package tech.zendania.feature.phone.ui

import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import tech.zendania.components.ui.PaymentScreen

/**
 * The callback reaches the screen unchanged, so the caller decides where each requested
 * PaymentScreen leads.
 */
fun NavGraphBuilder.phoneNumberNavigation(onDestination: (PaymentScreen) -> Unit) =
    composable(PaymentScreen.PhoneNumber.route) { PhoneScreen(onDestination) }

fun NavGraphBuilder.otpNavigation(onDestination: (PaymentScreen) -> Unit) =
    composable(PaymentScreen.Otp.route) { OtpScreen(onDestination) }
