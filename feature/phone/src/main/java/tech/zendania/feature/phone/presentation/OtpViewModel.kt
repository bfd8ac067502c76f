/*
 * Drives the one-time-code screen: each action becomes a flow of results, `plus` folds every
 * result into the screen state, and `effect` maps it to a one-shot effect. The six-digit
 * `otpElement` feeds `otpCode`, which the SendOtp branch collects. For each completed code, that
 * branch sends, checks registration, verifies, and then lets `decideUserFlow` choose the next
 * step. The other actions handle resending the code, editing the phone number and guest checkout.
 */
package tech.zendania.feature.phone.presentation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transform

import tech.zendania.components.ui.IdentifierSpec
import tech.zendania.components.ui.OTPController
import tech.zendania.components.ui.OTPElement
import tech.zendania.core.common.ViewModel
import tech.zendania.core.domain.passkeys.usecase.IsPasskeysSupported
import tech.zendania.core.domain.phone.usecase.GetPhoneNumber
import tech.zendania.core.domain.phone.usecase.SendOtp
import tech.zendania.core.domain.transaction.usecase.GetTransactionStatus
import tech.zendania.core.domain.transaction.usecase.isSucceeded
import tech.zendania.core.domain.user.CheckIfUserIsRegisteredWithPhoneNumber
import tech.zendania.core.domain.user.UserRepository
import tech.zendania.core.domain.user.VerifyOtp

class OtpViewModel(
    private val verifyOtp: VerifyOtp,
    private val sendOtp: SendOtp,
    private val getPhoneNumber: GetPhoneNumber,
    private val isPasskeysSupported: IsPasskeysSupported,
    private val checkIfUserIsRegisteredWithPhoneNumber: CheckIfUserIsRegisteredWithPhoneNumber,
    private val transactionStatus: GetTransactionStatus,
    private val userRepository: UserRepository,
) : ViewModel<OtpActions, OtpResults, OtpState, OtpEffects>(
    OtpState(),
) {
    /**
     * The controller fixes the code length at six; the field's value flow is the only source of
     * `otpCode`.
     */
    val otpElement = OTPElement(
        identifier = IdentifierSpec("Otp"),
        controller = OTPController(6),
    )

    // Holds the entered code only once the OTP field is complete, otherwise null
    private val otpCode = otpElement.formFieldValueFlow
        .map { formFields ->
            formFields.firstOrNull()?.second?.takeIf { it.isComplete }?.value
        }
        .stateIn(viewModelScope, SharingStarted.Lazily, null)

    /**
     * The code is sent when the shopper arrives, and each completed code runs the send, check and
     * verify steps again. The StateFlow only passes a changed value, so the same code runs again
     * only after the field is edited.
     */
    override suspend fun OtpActions.process(): Flow<OtpResults> = when (this) {
        is OtpActions.SendOtp ->
            otpCode
                .filterNotNull()
                .transform {
                    // Emitted before any work, so the state shows loading and drops the previous
                    // error while this code is handled.
                    emit(OtpResults.InFlight)
                    // Failures are caught here and emitted as Error rather than ending the flow,
                    // so the flow goes on waiting for the next code.
                    val result = try {
                        sendOtp()
                        // The number is read again for each code; a null number raises
                        // IllegalStateException, which the catch below turns into Error.
                        val phoneNumber =
                            getPhoneNumber() ?: error("Phone number shouldn't be null")
                        // Registration is checked before verification, and the answer is only used
                        // after verification returns without throwing.
                        val isRegisteredBefore =
                            checkIfUserIsRegisteredWithPhoneNumber(phoneNumber)
                        verifyOtp(it, phoneNumber)
                        decideUserFlow(isRegisteredBefore)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        OtpResults.Error(e)
                    }
                    emit(result)
                }
                .filterIsInstance<OtpResults>()
                .onStart {
                    // This runs before the first code is collected, so the screen gets the number
                    // first; a null number here is not caught and ends this flow.
                    val phoneNumber = getPhoneNumber() ?: error("Phone number shouldn't be null")
                    emit(OtpResults.PhoneNumber(phoneNumber))
                    // A failed first send only becomes Error, so collection of completed codes
                    // still begins afterwards.
                    try {
                        sendOtp()
                    } catch (e: Exception) {
                        emit(OtpResults.Error(e))
                    }
                }

        OtpActions.EditPhoneNumber -> {
            flowOf(OtpResults.ChangePhoneNumber)
        }

        is OtpActions.Resend ->
            flow {
                // The return value of sendOtp is discarded by the map below and replaced with
                // ResentCode.
                emit(sendOtp())
            }.map { OtpResults.ResentCode }
                .filterIsInstance<OtpResults>()
                .onStart {
                    // Sets isProcessingResend; both ResentCode and the Error from catch clear it
                    // again.
                    emit(OtpResults.ResendInFlight)
                }
                .catch {
                    it.printStackTrace()
                    emit(OtpResults.Error(it))
                }

        OtpActions.GuestCheckout -> {
            flow {
                // The status is read before the guest preference is saved; a succeeded transaction
                // gives SuccessTransaction, and any other status gives AddCard.
                val transaction = transactionStatus()
                userRepository.changeGuestPref(true)
                if (transaction.isSucceeded) emit(OtpResults.SuccessTransaction) else emit(
                    OtpResults.AddCard,
                )
            }.filterIsInstance<OtpResults>()
        }
    }

    /**
     * With passkeys supported, the result is CompleteProfile whether or not the user is
     * registered. Without passkeys, a registered user gets ConfirmPayment and a new user gets
     * AddCard.
     */
    private suspend fun decideUserFlow(isRegisteredBefore: Boolean): OtpResults {
        return if (!isPasskeysSupported()) {
            if (isRegisteredBefore) {
                OtpResults.ConfirmPayment
            } else {
                OtpResults.AddCard
            }
        } else {
            OtpResults.CompleteProfile
        }
    }

    /**
     * Error messages are cut to 100 characters, and a null message leaves error null. Results not
     * listed, such as ConfirmPayment or AddCard, fall to else and clear loading, resend progress
     * and error together.
     */
    override fun OtpState.plus(result: OtpResults): OtpState =
        when (result) {
            OtpResults.ChangePhoneNumber -> this
            OtpResults.InFlight -> copy(isLoading = true, error = null)
            is OtpResults.Error ->
                copy(
                    isLoading = false,
                    isProcessingResend = false,
                    error = result.throwable.message?.take(100),
                )

            // Idle and RequestFocus leave the state unchanged; they matter only through their
            // effects.
            OtpResults.Idle -> this
            OtpResults.RequestFocus -> this
            OtpResults.ResentCode -> copy(isProcessingResend = false)
            OtpResults.ResendInFlight -> copy(isProcessingResend = true)
            is OtpResults.PhoneNumber ->
                copy(
                    phoneNumber = result.phoneNumber,
                )

            else ->
                copy(
                    isLoading = false,
                    isProcessingResend = false,
                    error = null,
                )
        }

    /**
     * Each result gives exactly one effect; results such as InFlight, Error or PhoneNumber map to
     * Idle.
     */
    override fun OtpResults.effect(): OtpEffects =
        when (this) {
            OtpResults.ChangePhoneNumber -> OtpEffects.ChangePhoneNumber
            OtpResults.RequestFocus -> OtpEffects.RequestOtpFocus
            OtpResults.ResentCode -> OtpEffects.ShowSuccessResend
            // CompleteProfile is only chosen when passkeys are supported, so that path leads to
            // taking biometrics.
            OtpResults.CompleteProfile -> OtpEffects.TakeBiometrics
            OtpResults.ConfirmPayment -> OtpEffects.ConfirmPayments
            OtpResults.SuccessTransaction -> OtpEffects.SuccessTransaction
            OtpResults.AddCard -> OtpEffects.AddCard
            else -> OtpEffects.Idle
        }

    /**
     * Emitting RequestFocus leaves the state unchanged and maps to RequestOtpFocus, so the code
     * field asks for focus.
     */
    override suspend fun FlowCollector<OtpResults>.emitOnStart() {
        emit(OtpResults.RequestFocus)
    }
}
