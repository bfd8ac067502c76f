/*
 * Immutable OTP screen snapshot; defaults mean an empty number, nothing loading, and no error.
 */
package tech.zendania.feature.phone.presentation

import tech.zendania.core.common.InfiniteState

data class OtpState(
    val phoneNumber: String = "",
    val isLoading: Boolean = false,
    val isProcessingResend: Boolean = false,
    val error: String? = null,
) : InfiniteState
