/*
 * The fixed set of checkout destinations, each carrying the string route to navigate by. Because
 * the class is sealed, a when over PaymentScreen can be exhaustive.
 */
package tech.zendania.components.ui

/** The checkout's screens, each under its navigation route. */
sealed class PaymentScreen(val route: String) {
    object Launcher : PaymentScreen("launcher")
    object PhoneNumber : PaymentScreen("phone_number")
    object Otp : PaymentScreen("otp")
    object Biometrics : PaymentScreen("biometrics")
    object AddCard : PaymentScreen("add_card")
    object PaymentConfirmation : PaymentScreen("payment_confirmation")
    object PaymentMethods : PaymentScreen("payment_methods")
    object Success : PaymentScreen("success")
}
