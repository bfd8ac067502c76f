/*
 * Registers the payment screens as Compose navigation destinations, each keyed by its
 * PaymentScreen route, so navigating to that route shows the matching screen.
 */
package tech.zendania.feature.payment.ui

import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import tech.zendania.components.ui.PaymentScreen

fun NavGraphBuilder.paymentConfirmationNavigation(
    onDestination: (PaymentScreen) -> Unit
) {
    composable(route = PaymentScreen.PaymentConfirmation.route) {
        PaymentConfirmationScreen(onDestination)
    }
}

fun NavGraphBuilder.addCardsNavigation(
    onDestination: (PaymentScreen) -> Unit
) {
    composable(route = PaymentScreen.AddCard.route) {
        AddCardScreen(onDestination)
    }
}

/**
 * Unlike the other two, this one takes no onDestination callback, so the screen gets no navigation
 * lambda from here.
 */
fun NavGraphBuilder.paymentMethodsScreen() {
    composable(
        route = PaymentScreen.PaymentMethods.route,
    ) {
        PaymentMethodsScreen()
    }
}
