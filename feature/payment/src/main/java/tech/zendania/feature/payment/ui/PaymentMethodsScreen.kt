/*
 * Lists cards by brand, last four digits and holder: a Koin-provided CardsViewModel's state flow
 * is collected into Compose state, and one GetCards action asks the view model to load the cards.
 * The loading, error and card-list states each get their own view, and any other state draws
 * nothing.
 */
package tech.zendania.feature.payment.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.koin.androidx.compose.koinViewModel
import tech.zendania.components.ui.Error
import tech.zendania.components.ui.Loading
import tech.zendania.feature.payment.presentation.CardsActions
import tech.zendania.feature.payment.presentation.CardsState
import tech.zendania.feature.payment.presentation.CardsViewModel

/** The shopper's saved cards. */
@Composable
fun PaymentMethodsScreen() {
    val viewModel = koinViewModel<CardsViewModel>()
    val state by viewModel.observeState().collectAsState()
    // Keyed on the view model, so the load runs on first composition and not on every
    // recomposition.
    LaunchedEffect(viewModel) {
        viewModel.dispatch(CardsActions.GetCards)
    }
    // Copying the delegated state into a local val lets the is-branches smart-cast it, which a
    // delegated property does not allow.
    when (val cardsState = state) {
        CardsState.Loading -> Loading()
        is CardsState.Error -> Error(cardsState.message)
        is CardsState.Cards -> LazyColumn(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            items(cardsState.data) { card ->
                Text(
                    text = "${card.paymentBrand} •••• ${card.last4Digits}  ${card.holder}",
                    style = MaterialTheme.typography.subtitle1,
                    modifier = Modifier.padding(vertical = 8.dp),
                )
            }
        }
        else -> {}
    }
}
