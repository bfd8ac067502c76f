/*
 * Models the passkey presentation state as idle, loading, showing the passkeys tooltip, or an
 * error whose cause may be null.
 */
package tech.zendania.feature.passkeys.presentation

import tech.zendania.core.common.InfiniteState

sealed class WebauthnState : InfiniteState {
    data class Error(val exception: Throwable? = null) : WebauthnState()
    object Loading : WebauthnState()
    object Idle : WebauthnState()
    data object ShowPasskeysTooltip : WebauthnState()
}
