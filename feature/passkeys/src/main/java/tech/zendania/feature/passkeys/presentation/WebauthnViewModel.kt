/*
 * Runs the passkey step of a payment as an action-to-result reducer on the shared ViewModel base.
 * On start it either dispatches biometric auth straight away or, the first time, shows a tooltip
 * and records that it was seen. Each action becomes a flow of results that starts with InFlight
 * and ends with one outcome. plus folds each result into screen state, and effect maps it to a
 * one-shot side effect. Success, confirm and OTP-fallback outcomes leave the state unchanged and
 * act only through their side effects.
 */
package tech.zendania.feature.passkeys.presentation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onStart
import tech.zendania.core.common.Analytics
import tech.zendania.core.common.ViewModel
import tech.zendania.core.domain.passkeys.WebauthnRepository
import tech.zendania.core.domain.passkeys.usecase.AuthUserPasskeys
import tech.zendania.core.domain.passkeys.usecase.CheckIfUserHasBiometricsRegistered
import tech.zendania.core.domain.passkeys.usecase.IsPasskeysSupported
import tech.zendania.core.domain.passkeys.usecase.RegisterUserPasskeys
import tech.zendania.core.domain.passkeys.usecase.WebauthnResults
import tech.zendania.core.domain.transaction.usecase.GetTransactionStatus
import tech.zendania.core.domain.transaction.usecase.hasStatus

class WebauthnViewModel(private val authUserPasskeys: AuthUserPasskeys,
                        private val checkIfUserHasBiometricsRegistered: CheckIfUserHasBiometricsRegistered,
                        private val registerUserPasskeys: RegisterUserPasskeys,
                        private val isPasskeysSupported: IsPasskeysSupported,
                        private val transactionStatus: GetTransactionStatus,
                        private val webauthnRepository: WebauthnRepository,
                        private val analytics: Analytics) : ViewModel<WebauthnActions, WebauthnResults, WebauthnState, WebauthnSideEffects>(WebauthnState.Idle) {

    /**
     * The tooltip flag is marked viewed right after the tooltip result is emitted, so the next
     * start goes straight to biometric auth.
     */
    override suspend fun FlowCollector<WebauthnResults>.emitOnStart() {
        if (webauthnRepository.didUserViewPasskeysTooltip()) {
            // The auth action is dispatched rather than run here, so this branch emits no result
            // of its own.
            dispatch(WebauthnActions.StartBiometricAuth)
        } else {
            emit(WebauthnResults.ShowPasskeysTooltip)
            webauthnRepository.userViewedPasskeysTooltip()
        }
    }

    override suspend fun WebauthnActions.process(): Flow<WebauthnResults> {
        return when (this) {
            WebauthnActions.SkipPasskeys -> {
                flow {
                    analytics.log("Skipping passkeys")
                    // The skip is recorded before the status lookup, so it stays recorded even if
                    // that lookup throws.
                    webauthnRepository.skipPasskeysOnce()
                    val status = transactionStatus()
                    // If the transaction already has a status, the payment counts as done;
                    // otherwise the user falls back to OTP.
                    val results = if (status.hasStatus()) {
                        WebauthnResults.PaymentSucceeded
                    } else {
                        WebauthnResults.FallbackOTP
                    }
                    emit(results)
                }.filterIsInstance<WebauthnResults>().catch { error ->
                    analytics.log("Error: $error")
                    // Any upstream failure is logged and emitted as Error, which plus turns into
                    // the Error state and effect maps to Idle.
                    error.printStackTrace()
                    emit(WebauthnResults.Error(error))
                }.onStart { emit(WebauthnResults.InFlight) }
            }

            WebauthnActions.StartBiometricAuth -> processPasskeys {
                analytics.log("Starting biometric auth")
                // An existing registration leads to authentication, and a missing one to
                // registration; both return the Boolean that processPasskeys turns into an
                // outcome.
                if (checkIfUserHasBiometricsRegistered()) {
                    analytics.log("User has biometrics registered")
                    authUserPasskeys()
                } else {
                    analytics.log("Registering user biometrics")
                    registerUserPasskeys()
                }
            }
        }
    }

    /**
     * Exceptions thrown inside the try become an Error result there, so the outer catch only sees
     * throwables that are not Exception.
     */
    private suspend fun processPasskeys(passkeys: suspend () -> Boolean): Flow<WebauthnResults> = flow {
        val results: WebauthnResults = try {
            if (isPasskeysSupported()) {
                analytics.log("Passkeys supported")
                val biometricsAuthorized = passkeys()
                // A true result means the payment succeeded; false asks the user to confirm the
                // payment instead.
                if (biometricsAuthorized) {
                    WebauthnResults.PaymentSucceeded
                } else {
                    WebauthnResults.ConfirmPayment
                }
            } else {
                // Without passkey support, the same status check as SkipPasskeys chooses between
                // success and the OTP fallback.
                val status = transactionStatus()
                if (status.hasStatus()) {
                    WebauthnResults.PaymentSucceeded
                } else {
                    WebauthnResults.FallbackOTP
                }
            }
        } catch (e: Exception) {
            analytics.log("Error: $e")
            WebauthnResults.Error(e)
        }
        emit(results)
    }.filterIsInstance<WebauthnResults>().catch { error ->
        analytics.log("Error: $error")
        error.printStackTrace()
        emit(WebauthnResults.Error(error))
    }.onStart { emit(WebauthnResults.InFlight) }

    /**
     * Only Error, InFlight and ShowPasskeysTooltip replace the state. For example, InFlight
     * followed by FallbackOTP leaves the state at Loading.
     */
    override fun WebauthnState.plus(result: WebauthnResults): WebauthnState {
        analytics.log("Webauthn Result $result")
        return when (result) {
            is WebauthnResults.Error -> WebauthnState.Error(result.error)
            WebauthnResults.InFlight -> WebauthnState.Loading
            WebauthnResults.PaymentSucceeded -> this
            WebauthnResults.ConfirmPayment -> this
            WebauthnResults.FallbackOTP -> this
            WebauthnResults.ShowPasskeysTooltip -> WebauthnState.ShowPasskeysTooltip
        }
    }


    /**
     * Only PaymentSucceeded, ConfirmPayment and FallbackOTP map to a side effect other than Idle.
     */
    override fun WebauthnResults.effect(): WebauthnSideEffects {
        return when (this) {
            is WebauthnResults.Error -> WebauthnSideEffects.Idle
            WebauthnResults.InFlight -> WebauthnSideEffects.Idle
            WebauthnResults.PaymentSucceeded -> WebauthnSideEffects.PaymentSucceeded
            WebauthnResults.ConfirmPayment -> WebauthnSideEffects.ConfirmPayment
            WebauthnResults.FallbackOTP -> WebauthnSideEffects.FallbackOTP
            WebauthnResults.ShowPasskeysTooltip -> WebauthnSideEffects.Idle
        }
    }


}
