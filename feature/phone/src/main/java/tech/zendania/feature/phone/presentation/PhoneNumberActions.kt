/*
 * Phone-number screen actions; only SubmitPhoneNumber, a data object, has a name-only toString.
 */
package tech.zendania.feature.phone.presentation

import tech.zendania.core.common.Action

sealed class PhoneNumberActions : Action {
    data object SubmitPhoneNumber : PhoneNumberActions()
    object GuestCheckout : PhoneNumberActions()
    object AutofillSignIn : PhoneNumberActions()
}
