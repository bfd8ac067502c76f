package tech.zendania.feature.launcher.presentation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onStart
import tech.zendania.components.ui.PhoneNumberFormatter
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
) :
    ViewModel<LauncherActions, LauncherResults, LauncherState, LauncherSideEffects>(
        LauncherState.Idle,
    ) {
    override suspend fun LauncherActions.process(): Flow<LauncherResults> {
        return when (val action = this) {
            is LauncherActions.StartPayment -> flow<LauncherResults> {
                if (!action.phoneNumber.isNullOrBlank()) {
                    // The phone number is saved only when its prefix maps to a known country.
                    // Otherwise saving is skipped and the payment still proceeds.
                    PhoneNumberFormatter.forPrefix(action.phoneNumber)?.let {
                        savePhoneNumber.invoke(action.phoneNumber, it.countryCode)
                    }
                }

                // Clear cached user prefs before every payment
                userRepository.clearAllUserPrefs()
                // These steps run in this order. Any exception stops the remaining steps and
                // reaches catch below as an Error result.
                createTransaction(action.amount, action.tax)
                getSessionId()
                val state = getUserAuthStateInteractor(action.phoneNumber, action.countryCode)
                // With a blank or null phone number, the result is always PhoneNumberRequired,
                // whatever the auth state.
                emit(state.asLauncherResult(!action.phoneNumber.isNullOrBlank()))
            }
                .filterIsInstance<LauncherResults>()
                .catch {
                    // This only catches failures from the upstream flow. They become an Error
                    // result instead of cancelling collection.
                    it.printStackTrace()
                    emit(LauncherResults.Error(it))
                }.onStart { emitOnStart() }
        }
    }

    /**
     * Every result other than InFlight and Error, including navigation results, returns the state
     * to Idle.
     */
    override fun LauncherState.plus(result: LauncherResults): LauncherState {
        return when (result) {
            LauncherResults.InFlight -> LauncherState.Loading
            is LauncherResults.Error -> LauncherState.Error(result.error)
            else -> LauncherState.Idle
        }
    }

    override fun LauncherResults.effect(): LauncherSideEffects {
        return when (this) {
            // InFlight and Error trigger no navigation. Errors reach the UI only through
            // LauncherState.Error.
            LauncherResults.InFlight -> LauncherSideEffects.Idle
            LauncherResults.PaymentMethodMissing -> LauncherSideEffects.AddRequiredPaymentMethod
            is LauncherResults.OtpAndBiometricsRegistrationRequired -> LauncherSideEffects.VerifyOtpAndRegisterBiometrics(
                this.phoneNumber,
            )
            is LauncherResults.AuthBiometrics -> LauncherSideEffects.AuthBiometrics
            LauncherResults.PhoneNumberRequired -> LauncherSideEffects.RegisterUserWithPhoneNumber
            is LauncherResults.Error -> LauncherSideEffects.Idle
        }
    }

    private suspend fun UserAuthState.asLauncherResult(isPhoneAutofill: Boolean): LauncherResults =
        if (!isPhoneAutofill) {
            LauncherResults.PhoneNumberRequired
        } else {
            when (this) {
                UserAuthState.Empty -> LauncherResults.PhoneNumberRequired
                is UserAuthState.RequiresBiometricAuth -> if (isPasskeysSupported()) {
                    LauncherResults.AuthBiometrics(
                        this.phoneNumber,
                    )
                } else {
                    LauncherResults.OtpAndBiometricsRegistrationRequired(this.phoneNumber)
                }

                is UserAuthState.RequiresOtpAndBiometricRegistration -> LauncherResults.OtpAndBiometricsRegistrationRequired(
                    this.phoneNumber,
                )

                UserAuthState.RequiresPaymentMethod -> LauncherResults.PaymentMethodMissing
                UserAuthState.RequiresPhoneNumber -> LauncherResults.PhoneNumberRequired
            }
        }

    /**
     * This emits nothing, so onStart adds no result before the payment steps.
     */
    protected suspend fun FlowCollector<LauncherResults>.emitOnStart() = Unit
}
