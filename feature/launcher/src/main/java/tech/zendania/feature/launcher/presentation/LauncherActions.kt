/*
 * Declares the launcher's one action: starting a payment with amount, tax and optional phone
 * details.
 */
package tech.zendania.feature.launcher.presentation

import tech.zendania.core.common.Action

sealed class LauncherActions : Action {

    data class StartPayment(
        val amount: Double,
        val tax: Double,
        val countryCode: String?,
        val phoneNumber: String?,
    ) : LauncherActions()
}
