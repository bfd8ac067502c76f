/*
 * Sealed set of OTP results; most are plain objects, but PhoneNumber carries a number string and
 * Error wraps a Throwable.
 */
package tech.zendania.feature.phone.presentation

import tech.zendania.core.common.Result

sealed interface OtpResults : Result {

    object ResentCode : OtpResults

    object ChangePhoneNumber : OtpResults

    data class PhoneNumber(val phoneNumber: String) : OtpResults

    object CompleteProfile : OtpResults

    object ConfirmPayment : OtpResults

    object SuccessTransaction : OtpResults

    object AddCard : OtpResults

    object RequestFocus : OtpResults

    /**
     * Holds the raw Throwable, while OtpState.error is a nullable String, not a Throwable.
     */
    data class Error(val throwable: Throwable) : OtpResults

    object Idle : OtpResults

    object InFlight : OtpResults

    object ResendInFlight : OtpResults
}
