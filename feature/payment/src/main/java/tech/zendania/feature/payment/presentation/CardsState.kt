/*
 * Lists the card screen's possible states as one closed set, so a `when` over them can cover every
 * case.
 */
package tech.zendania.feature.payment.presentation

import tech.zendania.core.common.InfiniteState
import tech.zendania.core.domain.payment.model.Card

sealed class CardsState : InfiniteState {
    object Loading : CardsState()
    object Idle : CardsState()
    data class Redirect3Ds(val url: String) : CardsState()
    data class Error(val message: String?) : CardsState()
    data class Cards(val data: List<Card>) : CardsState()
}
