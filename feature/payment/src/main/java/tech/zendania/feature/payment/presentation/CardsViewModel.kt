/*
 * Drives the card payment screen: paying with a new or saved card, loading saved cards, and
 * following the 3-D Secure pages to the end. Form input lives in two controllers that the handlers
 * read directly, not in the state. The base class runs each action's flow, folds its results into
 * CardsState and maps them to one-off CardsEffects. Work that calls the service is wrapped by
 * guarded, which shows Loading first and turns a thrown error into an Error state.
 */
package tech.zendania.feature.payment.presentation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import tech.zendania.components.ui.CardDetailsSectionController
import tech.zendania.components.ui.CvcController
import tech.zendania.core.common.Analytics
import tech.zendania.core.common.ViewModel
import tech.zendania.core.domain.payment.usecase.AddCardUseCase
import tech.zendania.core.domain.payment.usecase.ConfirmPaymentUseCase
import tech.zendania.core.domain.payment.usecase.DetectSuccessStepFromUrl
import tech.zendania.core.domain.payment.usecase.GetCards
import tech.zendania.core.domain.user.CheckIfUserIsSignedIn
import tech.zendania.core.domain.user.UserRepository

internal class CardsViewModel(
    private val addCardUseCase: AddCardUseCase,
    private val detectSuccessStepFromUrlUseCase: DetectSuccessStepFromUrl,
    private val cardsUseCase: GetCards,
    private val getUserUseCase: CheckIfUserIsSignedIn,
    private val confirmPaymentUseCase: ConfirmPaymentUseCase,
    private val userRepository: UserRepository,
    private val analytics: Analytics,
) : ViewModel<CardsActions, CardsResults, CardsState, CardsEffects>(CardsState.Idle) {

    /**
     * Read when AddCard runs, so the values sent are whatever the fields hold at that moment.
     */
    val cardDetailsSectionController = CardDetailsSectionController()

    /**
     * One CVC field serves every saved card, which is why CardSelected clears it.
     */
    val cvcController = CvcController()

    /**
     * Started eagerly in viewModelScope at construction, so it reads false until the card section
     * reports completion.
     */
    private val isComplete = cardDetailsSectionController.isComplete
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    fun isComplete(): StateFlow<Boolean> = isComplete

    /**
     * Each branch builds a cold flow, and the base class collects it in a coroutine of its own.
     */
    override suspend fun CardsActions.process(): Flow<CardsResults> = when (val action = this) {
        is CardsActions.AddCard -> flow {
            val card = cardDetailsSectionController
            // The field texts are sent exactly as typed, with no checks here. Any failure from the
            // service becomes an Error through guarded.
            val url = addCardUseCase(
                number = card.number.text.value,
                expiry = card.expiry.text.value,
                cvc = card.cvc.text.value,
                holder = card.holder.text.value,
                browser = mapOf(
                    "browserLanguage" to action.browserLanguage,
                    "browserScreenHeight" to action.browserScreenHeight,
                    "browserScreenWidth" to action.browserScreenWidth,
                    "browserTimezone" to action.browserTimezone,
                    "browserScreenColorDepth" to action.browserScreenColorDepth,
                    "browserChallengeWindow" to action.browserChallengeWindow,
                ),
            )
            // The payment finishes only after this page is loaded and its URLs are reported back
            // through RedirectionUrlLoaded.
            emit(CardsResults.Redirect3Ds(url))
        }.guarded(inFlight = true)

        // A new card's payment needs a signed-in or guest shopper to end; otherwise the shopper
        // signs in by SMS code to keep the card.
        is CardsActions.RedirectionUrlLoaded -> flow {
            // Runs without an in-flight result, so a page load does not switch the state to
            // Loading; errors still become Error.
            emit(
                when {
                    // Any URL other than the success one yields Idle, which keeps the state and
                    // emits an Idle effect.
                    !detectSuccessStepFromUrlUseCase(action.url) -> CardsResults.Idle
                    // Short-circuiting means the service is asked only for a new card, and the
                    // guest flag is read only when signed out. For example, a new card, signed out
                    // and not a guest falls through to VerifyOtpAndSignIn.
                    !action.isNewCard || getUserUseCase() || userRepository.isGuest() -> CardsResults.SuccessPayment
                    else -> CardsResults.VerifyOtpAndSignIn
                },
            )
        }.guarded(inFlight = false)

        CardsActions.GetCards -> flow {
            val cards = cardsUseCase()
            // An empty list yields RequireAddingNewCard, which resets the state to Idle and emits
            // the matching effect.
            emit(if (cards.isEmpty()) CardsResults.RequireAddingNewCard else CardsResults.Cards(cards))
        }.guarded(inFlight = true)

        is CardsActions.ConfirmPayment -> flow {
            // The CVC is sent only when action.isSecurityRequired and is null otherwise. Only the
            // screen height and width go in the browser map for a saved card.
            val url = confirmPaymentUseCase(
                cardId = action.cardId,
                cvc = cvcController.text.value.takeIf { action.isSecurityRequired },
                browser = mapOf(
                    "browserScreenHeight" to action.browserScreenHeight,
                    "browserScreenWidth" to action.browserScreenWidth,
                ),
            )
            // A null URL means there is no 3-D Secure step, so the payment counts as succeeded at
            // once.
            emit(url?.let { CardsResults.Redirect3Ds(it) } ?: CardsResults.SuccessPayment)
        }.guarded(inFlight = true)

        // The CVC typed belongs to the card that was selected before.
        is CardsActions.CardSelected -> flow {
            // Emits nothing and is not guarded, so the state is unchanged and no effect is sent.
            analytics.log("Card selected ${action.card.id}")
            cvcController.onValueChange("")
        }
    }

    /**
     * Emits InFlight first when asked, then the work's results. An exception in the work is logged
     * and replaced by a single Error, which ends the flow.
     */
    private fun Flow<CardsResults>.guarded(inFlight: Boolean): Flow<CardsResults> =
        catch {
            analytics.log("Error: $it")
            emit(CardsResults.Error(it))
        }.onStart { if (inFlight) emit(CardsResults.InFlight) }

    /**
     * Results without a state of their own keep the current one. For example, Loading followed by
     * SuccessPayment stays Loading.
     */
    override fun CardsState.plus(result: CardsResults): CardsState = when (result) {
        CardsResults.InFlight -> CardsState.Loading
        is CardsResults.Redirect3Ds -> CardsState.Redirect3Ds(result.url)
        is CardsResults.Error -> CardsState.Error(result.throwable.message)
        is CardsResults.Cards -> CardsState.Cards(result.data)
        CardsResults.RequireAddingNewCard -> CardsState.Idle
        else -> this
    }

    /**
     * Every result maps to an effect, so collectors also receive CardsEffects.Idle for InFlight,
     * Cards, Redirect3Ds and Error.
     */
    override fun CardsResults.effect(): CardsEffects = when (this) {
        CardsResults.SuccessPayment -> CardsEffects.PaymentSucceeded
        CardsResults.RequireAddingNewCard -> CardsEffects.RequireAddingNewCard
        CardsResults.VerifyOtpAndSignIn -> CardsEffects.VerifyOtpAndSignIn
        else -> CardsEffects.Idle
    }

    /**
     * No start-up work, so cards load only when GetCards is dispatched.
     */
    override suspend fun FlowCollector<CardsResults>.emitOnStart() = Unit
}
