/*
 * Adds the Biometrics route to a navigation graph and shows PasskeysScreen when that route is
 * opened.
 */
package tech.zendania.feature.passkeys.ui

import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import tech.zendania.components.ui.PaymentScreen

fun NavGraphBuilder.biometricsNavigation(
    onDestination: (PaymentScreen) -> Unit
) {
    composable(route = PaymentScreen.Biometrics.route) {
        // PasskeysScreen receives the caller's onDestination callback unchanged.
        PasskeysScreen(onDestination)
    }
}
