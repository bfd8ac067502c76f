/*
 * Outcomes of cards work, visible only inside this module; most are singletons, while
 * `Redirect3Ds`, `Error` and `Cards` carry a URL, a throwable or a list of cards.
 */
package tech.zendania.feature.payment.presentation

import tech.zendania.core.common.Result
import tech.zendania.core.domain.payment.model.Card

internal sealed interface CardsResults : Result {
    object SuccessPayment : CardsResults
    object RequireAddingNewCard : CardsResults
    object VerifyOtpAndSignIn : CardsResults
    object InFlight : CardsResults
    object Idle : CardsResults
    data class Redirect3Ds(val url: String) : CardsResults
    data class Error(val throwable: Throwable) : CardsResults
    data class Cards(val data: List<Card>) : CardsResults
}
