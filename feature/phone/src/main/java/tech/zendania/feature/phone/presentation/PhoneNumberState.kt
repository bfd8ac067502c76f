/*
 * Sealed InfiniteState with two stateless objects and an Error whose message may be null.
 */
package tech.zendania.feature.phone.presentation

import tech.zendania.core.common.InfiniteState

sealed class PhoneNumberState : InfiniteState {
    object Loading : PhoneNumberState()
    object Idle : PhoneNumberState()
    data class Error(val message: String?) : PhoneNumberState()
}
