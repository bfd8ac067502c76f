/*
 * Drives the phone-number screen: process turns each action into a flow of results, plus maps
 * every result to a screen state, and effect maps results to one-off effects. Submitting reads the
 * latest typed number, converts it to E.164, saves it, asks the auth-state interactor what comes
 * next and maps that answer through asResult. Every action emits InFlight first, so the state
 * shows Loading until a final result or Error arrives.
 */
package tech.zendania.feature.phone.presentation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onEmpty
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn

import tech.zendania.components.ui.PhoneNumberController
import tech.zendania.core.common.Locales
import tech.zendania.core.common.ViewModel
import tech.zendania.core.domain.passkeys.usecase.AuthUserPasskeys
import tech.zendania.core.domain.passkeys.usecase.IsPasskeysSupported
import tech.zendania.core.domain.phone.PhoneNumberRepository
import tech.zendania.core.domain.phone.usecase.SavePhoneNumber
import tech.zendania.core.domain.user.GetUserAuthStateInteractor
import tech.zendania.core.domain.user.UserRepository
import tech.zendania.core.domain.user.model.UserAuthState

class PhoneNumberViewModel(
    private val getUserAuthStateInteractor: GetUserAuthStateInteractor,
    private val savePhoneNumber: SavePhoneNumber,
    private val authUserPasskeys: AuthUserPasskeys,
    private val phoneNumberRepository: PhoneNumberRepository,
    private val isPasskeysSupported: IsPasskeysSupported,
    private val userRepository: UserRepository
) : ViewModel<PhoneNumberActions, PhoneNumberResults, PhoneNumberState, PhoneNumberEffects>(
    initialState = PhoneNumberState.Idle,
) {
    /**
     * A saved number prefills the field and leaves the country code null; with no saved number the
     * field starts empty and the country comes from the device locale.
     */
    val phoneController: PhoneNumberController = PhoneNumberController.createPhoneNumberController(
        initialPhone = phoneNumberRepository.getPhoneNumber() ?: "",
        initialCountryCode = if (phoneNumberRepository.getPhoneNumber() == null) Locales.currentCountry() else null,
    )

    /**
     * Collects eagerly in viewModelScope so that value is current whenever SubmitPhoneNumber reads
     * it; both onStart and the stateIn initial value make it begin as an empty string.
     */
    private val consumerPhoneNumber: StateFlow<String> =
        PhoneNumberViewModelMapFlow(PhoneNumberViewModelFilterFlow(phoneController.formFieldValue))
        .onStart {
            emit("")
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    override suspend fun PhoneNumberActions.process(): Flow<PhoneNumberResults> {
        return when (this) {
            PhoneNumberActions.SubmitPhoneNumber -> {
                // Converted once, before the flow is built, so the save and the lookup below use
                // the same number even if the field changes meanwhile.
                val e164PhoneNumber = phoneController.getE164PhoneNumber(consumerPhoneNumber.value)
                flow {
                    // Failures from the interactor or from asResult, including the passkey support
                    // check, become an Error result here instead of ending the flow.
                    try {
                        val userAuthState = getUserAuthStateInteractor(
                            phoneNumber = e164PhoneNumber,
                            countryCode = phoneController.countryCode
                        )
                        emit(userAuthState.asResult())
                    } catch (e: Exception) {
                        emit(PhoneNumberResults.Error(e))
                    }
                }
                    .filterNotNull()
                    .onEmpty {
                        // If asResult gives null (Empty or RequiresPhoneNumber), filterNotNull
                        // leaves the flow empty and an Error is emitted instead, so the loading
                        // ends and the shopper can correct the number.
                        emit(PhoneNumberResults.Error(IllegalArgumentException("Enter a valid phone number")))
                    }
                    .filterIsInstance<PhoneNumberResults>()
                    .catch {
                        // catch only covers steps upstream of it, so the onStart blocks added
                        // below run outside it.
                        emit(PhoneNumberResults.Error(it))
                    }
                    .onStart {
                        emit(PhoneNumberResults.InFlight)
                    }
                    .onStart {
                        // The onStart added last runs first: on collection the number and country
                        // code are saved, then InFlight is emitted, then the lookup runs, giving
                        // InFlight followed by one final result.
                        savePhoneNumber(e164PhoneNumber, phoneController.countryCode)
                    }
            }

            PhoneNumberActions.GuestCheckout -> {
                // onEach runs before the value passes downstream, so the guest preference is
                // stored before GuestCheckout reaches plus and effect; if storing throws, catch
                // emits Error instead.
                flowOf(PhoneNumberResults.GuestCheckout)
                    .onEach {
                        userRepository.changeGuestPref(true)
                    }
                    .filterIsInstance<PhoneNumberResults>()
                    .catch {
                        emit(PhoneNumberResults.Error(it))
                    }
                    .onStart {
                        emit(PhoneNumberResults.InFlight)
                    }

            }

            PhoneNumberActions.AutofillSignIn -> {
                flow {
                    try {
                        authUserPasskeys()
                        // Reached only when authUserPasskeys returns without throwing.
                        emit(PhoneNumberResults.PaymentConfirmation)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        emit(PhoneNumberResults.Error(e))
                    }
                }
                    .filterIsInstance<PhoneNumberResults>()
                    .catch { emit(PhoneNumberResults.Error(it)) }
                    .onStart { emit(PhoneNumberResults.InFlight) }
            }
        }

    }

    /**
     * The next state depends only on the result: Error carries the throwable's message, which may
     * be null, InFlight gives Loading, and any other result, such as AddCard, returns to Idle.
     */
    override fun PhoneNumberState.plus(result: PhoneNumberResults): PhoneNumberState {
        return when {
            result is PhoneNumberResults.Error -> PhoneNumberState.Error(result.throwable.message)
            result == PhoneNumberResults.InFlight -> PhoneNumberState.Loading
            else -> PhoneNumberState.Idle
        }
    }

    /**
     * AddCard and GuestCheckout both map to the AddCard effect, AuthBiometrics drops its phone
     * number, and InFlight or Error give Idle.
     */
    override fun PhoneNumberResults.effect(): PhoneNumberEffects {
        return when {
            this == PhoneNumberResults.AddCard -> {
                PhoneNumberEffects.AddCard
            }

            this is PhoneNumberResults.AuthBiometrics -> {
                PhoneNumberEffects.TakeBiometrics
            }

            this is PhoneNumberResults.OtpAndRegisterBiometrics -> {
                PhoneNumberEffects.OtpAndRegisterBiometrics(phoneNumber = this.phoneNumber)
            }

            this == PhoneNumberResults.GuestCheckout -> {
                PhoneNumberEffects.AddCard
            }

            this == PhoneNumberResults.PaymentConfirmation -> {
                PhoneNumberEffects.PaymentConfirmation
            }

            else -> PhoneNumberEffects.Idle
        }
    }

    /**
     * A biometric-auth state falls back to OTP with biometric registration when passkeys are not
     * supported; the null returned for Empty or RequiresPhoneNumber is turned into an Error by
     * onEmpty in process.
     */
    private suspend fun UserAuthState.asResult(): PhoneNumberResults? =
        when (this) {
            is UserAuthState.RequiresBiometricAuth -> {
                if (isPasskeysSupported()) {
                    PhoneNumberResults.AuthBiometrics(phoneNumber = this.phoneNumber)
                } else {
                    PhoneNumberResults.OtpAndRegisterBiometrics(phoneNumber = this.phoneNumber)
                }
            }

            is UserAuthState.RequiresOtpAndBiometricRegistration -> {
                PhoneNumberResults.OtpAndRegisterBiometrics(phoneNumber = this.phoneNumber)
            }

            UserAuthState.RequiresPaymentMethod -> PhoneNumberResults.AddCard
            UserAuthState.Empty, UserAuthState.RequiresPhoneNumber -> null
        }

    // Nothing is emitted before an action's own flow starts.
    override suspend fun FlowCollector<PhoneNumberResults>.emitOnStart() {
    }
}
