/*
 * Closed set of OTP screen actions; each is a payload-free singleton, so matching stays
 * exhaustive.
 */
package tech.zendania.feature.phone.presentation

import tech.zendania.core.common.Action

sealed interface OtpActions : Action {

    object SendOtp : OtpActions

    object EditPhoneNumber : OtpActions

    object Resend : OtpActions

    object GuestCheckout : OtpActions
}
