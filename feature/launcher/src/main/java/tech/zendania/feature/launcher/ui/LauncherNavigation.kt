/*
 * Registers the launcher destination on a navigation graph and passes the caller's payment total,
 * tax and optional phone details to the launcher screen.
 */
package tech.zendania.feature.launcher.ui

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import tech.zendania.components.ui.PaymentScreen

fun NavGraphBuilder.launcherNavigation(
    navController: NavHostController,
    total: Double,
    tax: Double,
    initialPhoneNumber: String?,
    initialCountryCode: String?
) {
    composable(PaymentScreen.Launcher.route) {
        // The order changes here: phone number and country code come first, and total becomes
        // amount.
        LauncherScreen(
            initialPhoneNumber, initialCountryCode, total, tax, navController
        )
    }
}
