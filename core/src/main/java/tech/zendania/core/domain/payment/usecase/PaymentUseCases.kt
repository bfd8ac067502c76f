/*
 * Card-payment use cases that forward to the payment service. The view model pays first, then
 * loads the returned 3-D Secure page and tests each loaded URL for the success prefix.
 */
package tech.zendania.core.domain.payment.usecase

import tech.zendania.core.domain.PaymentService
import tech.zendania.core.domain.payment.model.Card

class GetCards(private val service: PaymentService) {
    /**
     * An empty list is a valid answer, and the card screen then asks for a new card.
     */
    suspend operator fun invoke(): List<Card> = service.cards()
}

/** Pays with a new card; returns the 3-D Secure page URL. */
class AddCardUseCase(private val service: PaymentService) {
    suspend operator fun invoke(
        number: String,
        expiry: String,
        cvc: String,
        holder: String,
        browser: Map<String, String>,
    ): String = service.addCard(number, expiry, cvc, holder, browser)
}

/** Pays with a saved card; returns the 3-D Secure page URL, or null when none is needed. */
class ConfirmPaymentUseCase(private val service: PaymentService) {
    suspend operator fun invoke(cardId: String, cvc: String?, browser: Map<String, String>): String? =
        service.confirmPayment(cardId, cvc, browser)
}

/** Whether a page that the 3-D Secure flow opened is the one that ends it with success. */
class DetectSuccessStepFromUrl(private val service: PaymentService) {
    /**
     * This is a prefix match. If threeDsSuccessUrl is "S", then both "S" and "S?tx=1" count as
     * success.
     */
    operator fun invoke(url: String): Boolean = url.startsWith(service.threeDsSuccessUrl)
}
