/*
 * One-off outcomes for the cards UI; each is a singleton that carries no data.
 */
package tech.zendania.feature.payment.presentation

import tech.zendania.core.common.Effect

sealed class CardsEffects : Effect {
    object RequireAddingNewCard : CardsEffects()
    object PaymentSucceeded : CardsEffects()
    object VerifyOtpAndSignIn : CardsEffects()
    object Idle : CardsEffects()
}
