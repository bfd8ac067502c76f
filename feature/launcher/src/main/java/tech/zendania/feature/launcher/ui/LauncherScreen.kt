/*
 * Runs the launcher step of the payment flow. It gets a view model from Koin, starts the payment
 * once, and navigates to the payment screen that each side effect maps to. What it draws depends
 * on the collected state: a loading indicator, an error message, or nothing.
 */
package tech.zendania.feature.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import tech.zendania.components.ui.Error
import tech.zendania.components.ui.Loading
import tech.zendania.components.ui.PaymentScreen
import tech.zendania.feature.launcher.presentation.LauncherActions
import tech.zendania.feature.launcher.presentation.LauncherSideEffects
import tech.zendania.feature.launcher.presentation.LauncherState
import tech.zendania.feature.launcher.presentation.LauncherViewModel

@Composable
fun LauncherScreen(
    phoneNumber: String?,
    countryCode: String?,
    amount: Double,
    tax: Double,
    navController: NavHostController
) {
    val launcherViewModel = koinViewModel<LauncherViewModel>()
    // Keyed on Unit, so dispatch and collection start once on entering composition, not on each
    // recomposition. The collector runs in a child coroutine that is cancelled when the screen
    // leaves.
    LaunchedEffect(key1 = Unit, block = {
        launcherViewModel.dispatch(LauncherActions.StartPayment(amount,tax,countryCode,phoneNumber))
        launch {
            launcherViewModel.observeSideEffect().collect { launcherSideEffect ->
                launcherSideEffect.toScreenRoute()?.let {
                    navController.navigate(it)
                }
            }
        }
    })
    val launcherState by launcherViewModel.observeState()
        .collectAsState(LauncherState.Idle)
    when (launcherState) {
        LauncherState.Idle -> {}
        LauncherState.Loading -> Loading()
        is LauncherState.Error -> {
            // Shows the cause's localized message if there is one, otherwise the exception's own
            // message. A null exception passes null.
            Error((launcherState as LauncherState.Error).exception?.let {
                it.cause?.localizedMessage ?: it.message
            })
        }

        else -> {}

    }
}

private fun LauncherSideEffects.toScreenRoute(): String? = when (this) {
    LauncherSideEffects.AddRequiredPaymentMethod -> PaymentScreen.AddCard.route
    LauncherSideEffects.AuthBiometrics -> PaymentScreen.Biometrics.route
    is LauncherSideEffects.VerifyOtpAndRegisterBiometrics -> PaymentScreen.Otp.route
    // Idle maps to null, so no navigation happens.
    LauncherSideEffects.Idle -> null
    LauncherSideEffects.RegisterUserWithPhoneNumber -> PaymentScreen.PhoneNumber.route
}
