/*
 * Shows the card payment confirmation flow. It gets a CardsViewModel from Koin, asks it once for
 * the saved cards, and crossfades between loading, error, card list and 3DS redirect views as the
 * collected state changes. A separate effect collects one-off side effects and turns them into
 * calls to destination, which is the only way this screen navigates. The card list body keeps the
 * selected position locally and sends selection and confirmation back as CardsActions, so the view
 * model holds the payment logic while the screen only renders and forwards events.
 */
package tech.zendania.feature.payment.ui

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import tech.zendania.components.ui.CvcController
import tech.zendania.components.ui.Error
import tech.zendania.components.ui.Loading
import tech.zendania.components.ui.PaymentMethodWithSelection
import tech.zendania.components.ui.PaymentScreen
import tech.zendania.components.ui.TotalAmount
import tech.zendania.core.domain.payment.model.Card
import tech.zendania.feature.payment.R
import tech.zendania.feature.payment.presentation.CardsActions
import tech.zendania.feature.payment.presentation.CardsEffects
import tech.zendania.feature.payment.presentation.CardsState
import tech.zendania.feature.payment.presentation.CardsViewModel

@Composable
fun PaymentConfirmationScreen(
    destination: (PaymentScreen) -> Unit,
) {
    val viewModel = koinViewModel<CardsViewModel>()
    // Starts as CardsState.Idle until the flow emits, and Idle falls into the else branch, so
    // nothing is drawn on the first frame.
    val state by viewModel.observeState().collectAsState(CardsState.Idle)

    // Navigate in response to one-off side effects from the view model
    LaunchedEffect(Unit) {
        // Keyed on Unit, so collection starts once when the screen enters composition and is not
        // restarted on recomposition.
        launch {
            viewModel.observeSideEffect().collect {
                when (it) {
                    CardsEffects.Idle -> Unit
                    CardsEffects.PaymentSucceeded -> destination(PaymentScreen.Success)
                    CardsEffects.RequireAddingNewCard -> destination(PaymentScreen.AddCard)
                    // Both Idle and VerifyOtpAndSignIn are matched but trigger no navigation here.
                    CardsEffects.VerifyOtpAndSignIn -> {}
                }
            }
        }
    }

    // Keyed on the view model instance, so GetCards is dispatched again only when Koin supplies a
    // different view model.
    LaunchedEffect(viewModel) {
        viewModel.dispatch(CardsActions.GetCards)
    }

    Crossfade(state, label = "") { cardsState ->
        when (cardsState) {
            is CardsState.Cards -> {
                PaymentConfirmationBody(
                    cards = cardsState.data,
                    cvcController = viewModel.cvcController,
                    onCardSelected = { viewModel.dispatch(CardsActions.CardSelected(it)) },
                    onConfirm = { viewModel.dispatch(CardsActions.ConfirmPayment(it.isSecurityCodeRequired, it.id)) },
                    onAddCard = { destination(PaymentScreen.AddCard) },
                )
            }

            is CardsState.Error -> {
                Error(cardsState.message)
            }

            CardsState.Loading -> {
                Loading()
            }

            is CardsState.Redirect3Ds -> {
                // Each URL the redirect page starts loading is reported back to the view model
                // with the flag set to false.
                RedirectWebView(cardsState, onUrlStarted = {
                    viewModel.dispatch(CardsActions.RedirectionUrlLoaded(it, false))
                })
            }

            else -> {}
        }
    }

}


@Composable
private fun PaymentConfirmationBody(
    cards: List<Card>,
    cvcController: CvcController,
    onCardSelected: (Card) -> Unit,
    onConfirm: (Card) -> Unit,
    onAddCard: () -> Unit,
) {
    // Saveable, so the choice survives configuration changes, and it starts at the first card in
    // the list.
    var selectedIndex by rememberSaveable {
        mutableStateOf(0)
    }
    // Recomputed whenever selectedIndex changes, and read only when Pay is clicked, so
    // confirmation always uses the card highlighted at that moment.
    val selectedCard by remember {
        derivedStateOf { cards[selectedIndex] }
    }

    LazyColumn(
        modifier = Modifier.fillMaxWidth()
    ) {
        item {
            Text(
                text = stringResource(id = R.string.select_card),
                style = MaterialTheme.typography.h5
            )
        }
        // Rows are highlighted by comparing their position with selectedIndex, so exactly one row
        // shows as selected.
        itemsIndexed(cards) { index, card ->
            PaymentMethodWithSelection(
                id = card.id,
                brand = card.paymentBrand,
                last4Digits = card.last4Digits,
                holder = card.holder,
                cvcController = cvcController,
                isSecurityCodeRequired = card.isSecurityCodeRequired,
                isSelected = selectedIndex == index,
                false,
                onSelected = {
                    selectedIndex = index
                    onCardSelected(card)
                },
            )
            Spacer(modifier = Modifier.height(8.dp))
        }
        // A single trailing item places the add-card button, the total and the pay button after
        // every card row.
        item {
            OutlinedButton(
                onClick = onAddCard,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
            ) {
                Text(text = stringResource(id = R.string.add_new_card))
            }
            Spacer(modifier = Modifier.height(8.dp))
            TotalAmount()
            // Pay forwards the derived selectedCard, for example the third card after the user
            // taps the row at index 2.
            Button(
                onClick = {
                    onConfirm(selectedCard)
                },
                modifier = Modifier
                    .height(48.dp)
                    .fillMaxWidth(.7f)
            ) {
                Text(text = stringResource(id = R.string.pay))
            }
        }
    }
}
