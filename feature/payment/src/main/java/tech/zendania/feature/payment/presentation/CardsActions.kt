/*
 * Holds the inputs to the cards logic: add a card, load cards, pick a card, confirm payment, or
 * report a loaded redirection URL.
 */
package tech.zendania.feature.payment.presentation

import tech.zendania.core.common.Action
import tech.zendania.core.domain.payment.model.Card

internal sealed class CardsActions : Action {
    /**
     * Every browser field is a string with a default, so `AddCard()` can be sent with no
     * arguments.
     */
    data class AddCard(val browserLanguage: String = "en-US",
                       val browserScreenHeight: String = "1350",
                       val browserScreenWidth: String = "800",
                       val browserTimezone: String = "-180",
                       val browserScreenColorDepth: String = "30",
                       val browserChallengeWindow: String = "4") : CardsActions()

    data class RedirectionUrlLoaded(val url: String, val isNewCard: Boolean) : CardsActions()

    object GetCards : CardsActions()

    /**
     * `isSecurityRequired` and `cardId` must be given; the screen size defaults match `AddCard`'s.
     */
    data class ConfirmPayment(
        val isSecurityRequired: Boolean,
        val cardId: String,
        val browserScreenHeight: String = "1350",
        val browserScreenWidth: String = "800"
    ) : CardsActions()

    data class CardSelected(val card: Card) : CardsActions()
}
