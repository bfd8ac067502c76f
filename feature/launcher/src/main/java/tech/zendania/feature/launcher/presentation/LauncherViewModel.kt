/*
 * Runs the launcher's start-payment action as a flow of results, then turns each result into a
 * screen state and a side effect. process emits InFlight first. It then emits one routing result,
 * built from the saved phone number, the created transaction, the session and the user auth state,
 * or Error if any step throws. plus turns results into Loading, Error or Idle state, and effect
 * turns routing results into the side effect that picks the next step.
 */
package tech.zendania.feature.launcher.presentation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onStart
import tech.zendania.components.ui.PhoneNumberFormatter
import tech.zendania.core.common.Analytics
import tech.zendania.core.common.ViewModel
import tech.zendania.core.domain.passkeys.usecase.IsPasskeysSupported
import tech.zendania.core.domain.phone.usecase.SavePhoneNumber
import tech.zendania.core.domain.transaction.usecase.CreateTransaction
import tech.zendania.core.domain.transaction.usecase.GetSessionId
import tech.zendania.core.domain.user.GetUserAuthStateInteractor
import tech.zendania.core.domain.user.UserRepository
import tech.zendania.core.domain.user.model.UserAuthState

class LauncherViewModel(
    private val createTransaction: CreateTransaction,
    private val getSessionId: GetSessionId,
    private val getUserAuthStateInteractor: GetUserAuthStateInteractor,
    private val savePhoneNumber: SavePhoneNumber,
    private val isPasskeysSupported: IsPasskeysSupported,
    private val userRepository: UserRepository,
    private val analytics: Analytics,
) : ViewModel<LauncherActions, LauncherResults, LauncherState, LauncherSideEffects>(initialState = LauncherState.Idle) {

    override suspend fun LauncherActions.process(): Flow<LauncherResults> = when (val action = this) {
        is LauncherActions.StartPayment -> flow {

            analytics.log("StartPayment | amount ${action.amount}| tax ${action.tax}| phoneNumber ${action.phoneNumber}")
            // A null or blank phone number is skipped, and nothing is saved when no formatter
            // matches its prefix; the saved country code comes from that formatter, not from
            // action.countryCode.
            action.phoneNumber
                ?.takeIf { it.isNotBlank() }
                ?.let { phoneNumber ->
                    PhoneNumberFormatter.forPrefix(action.phoneNumber)?.let { phoneNumberFormatter ->
                        savePhoneNumber(phoneNumber = phoneNumber, countryCode = phoneNumberFormatter.countryCode)
                    }
                }

            // Steps run in this order: optional phone save, prefs clear, transaction creation,
            // session fetch, then the auth-state lookup the result rests on.
            userRepository.clearAllUserPrefs()
            val transactionId = createTransaction(
                amount = action.amount,
                tax = action.tax,
            )
            analytics.log("Transaction created $transactionId")
            // Its return value is not used.
            getSessionId()
            val phoneNumber = action.phoneNumber
            val userAuthState = getUserAuthStateInteractor(phoneNumber = phoneNumber, countryCode = action.countryCode)
            // The flag is true only for a non-blank phone number, so a phone of "  " yields
            // PhoneNumberRequired whatever the auth state.
            emit(asLauncherResult(userAuthState, phoneNumber.isNullOrBlank().not()))
        }.filterIsInstance<LauncherResults>()
            .catch {
                analytics.log("Error: $it")
                it.printStackTrace()
                emit(LauncherResults.Error(it))
            }.onStart { emit(LauncherResults.InFlight) }
    }

    /**
     * Each routing result, such as AuthBiometrics, resets state to Idle; only InFlight shows
     * Loading, and only Error keeps the throwable.
     */
    override fun LauncherState.plus(result: LauncherResults): LauncherState {
        analytics.log("LauncherResults $result")
        return when (result) {
            is LauncherResults.Error -> LauncherState.Error(result.error)
            LauncherResults.InFlight -> LauncherState.Loading
            else -> LauncherState.Idle
        }
    }

    /**
     * InFlight and Error lead to no next step; each other result names one, and only
     * OtpAndBiometricsRegistrationRequired passes its phone number on.
     */
    override fun LauncherResults.effect(): LauncherSideEffects = when (val result = this) {
        LauncherResults.InFlight -> LauncherSideEffects.Idle
        LauncherResults.PaymentMethodMissing -> LauncherSideEffects.AddRequiredPaymentMethod
        is LauncherResults.OtpAndBiometricsRegistrationRequired -> LauncherSideEffects.VerifyOtpAndRegisterBiometrics(result.phoneNumber)
        is LauncherResults.AuthBiometrics -> LauncherSideEffects.AuthBiometrics
        LauncherResults.PhoneNumberRequired -> LauncherSideEffects.RegisterUserWithPhoneNumber
        is LauncherResults.Error -> LauncherSideEffects.Idle
    }

    /**
     * Checks run top to bottom, so a false autofill flag wins over any auth state. For example,
     * RequiresBiometricAuth with passkeys unsupported falls back to
     * OtpAndBiometricsRegistrationRequired with the same phone number.
     */
    private suspend fun asLauncherResult(userAuthState: UserAuthState, isPhoneAutofill: Boolean) = when {
        isPhoneAutofill.not() -> LauncherResults.PhoneNumberRequired
        userAuthState == UserAuthState.Empty -> LauncherResults.PhoneNumberRequired
        userAuthState == UserAuthState.RequiresPhoneNumber -> LauncherResults.PhoneNumberRequired
        userAuthState is UserAuthState.RequiresBiometricAuth -> {
            if (isPasskeysSupported()) {
                LauncherResults.AuthBiometrics(userAuthState.phoneNumber)
            } else {
                LauncherResults.OtpAndBiometricsRegistrationRequired(userAuthState.phoneNumber)
            }

        }
        userAuthState is UserAuthState.RequiresOtpAndBiometricRegistration -> LauncherResults.OtpAndBiometricsRegistrationRequired(userAuthState.phoneNumber)
        userAuthState == UserAuthState.RequiresPaymentMethod -> LauncherResults.PaymentMethodMissing
        else -> throw NoWhenBranchMatchedException()
    }

    /**
     * Emits nothing here; InFlight comes from onStart in process.
     */
    override suspend fun FlowCollector<LauncherResults>.emitOnStart() = Unit
}
