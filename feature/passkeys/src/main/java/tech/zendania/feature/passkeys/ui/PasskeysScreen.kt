/*
 * Renders the passkeys step of a payment flow, with the view model resolved through Koin. A
 * one-time effect collects the view model's side effects and turns each into a call to the
 * `destination` callback, so navigation is driven by the view model rather than by the buttons. In
 * parallel, the view model's state flow is collected as Compose state and selects between nothing,
 * an error, a loader or the explanatory tooltip. The tooltip's buttons only dispatch actions, and
 * any outcome returns through those same state and side-effect flows.
 */
package tech.zendania.feature.passkeys.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Password
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import tech.zendania.components.ui.Error
import tech.zendania.components.ui.Loading
import tech.zendania.components.ui.PaymentScreen
import tech.zendania.components.ui.ScrollableTopLevelColumn
import tech.zendania.components.ui.theme.PaymentsTheme
import tech.zendania.components.ui.theme.getComposeColors
import tech.zendania.feature.passkeys.R
import tech.zendania.feature.passkeys.presentation.WebauthnActions
import tech.zendania.feature.passkeys.presentation.WebauthnSideEffects
import tech.zendania.feature.passkeys.presentation.WebauthnState
import tech.zendania.feature.passkeys.presentation.WebauthnViewModel

@Composable
fun PasskeysScreen(destination: (PaymentScreen) -> Unit) {
    // koinViewModel returns the instance held by the current ViewModelStoreOwner, so
    // recompositions reuse one view model and its flows.
    val viewModel = koinViewModel<WebauthnViewModel>()
    // The Unit key makes this effect start once when the screen enters composition and be
    // cancelled when it leaves, so side effects are not collected twice and stop once the screen
    // is gone.
    LaunchedEffect(Unit) {
        // The child coroutine belongs to the effect's scope, so it is cancelled together with the
        // effect.
        launch {
            viewModel.observeSideEffect()
                .collect { effect ->
                    when (effect) {
                        // Each navigating effect maps to exactly one PaymentScreen, and the parent
                        // decides what showing that screen means.
                        WebauthnSideEffects.ConfirmPayment -> destination(PaymentScreen.PaymentConfirmation)
                        WebauthnSideEffects.PaymentSucceeded -> destination(PaymentScreen.Success)
                        WebauthnSideEffects.FallbackOTP -> destination(PaymentScreen.Otp)
                        // Idle is a no-op, so emitting it never triggers navigation.
                        WebauthnSideEffects.Idle -> {}
                    }
                }
        }
    }

    ScrollableTopLevelColumn(modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = 16.dp)) {
        // Until the flow emits, the initial Idle value renders an empty column.
        val state by viewModel.observeState().collectAsState(initial = WebauthnState.Idle)
        // Copying the delegated state into a local val lets the Error branch smart-cast and read
        // `exception`.
        when (val currentState = state) {
            WebauthnState.Idle -> {}
            is WebauthnState.Error -> Error(currentState.exception?.message)
            WebauthnState.Loading -> Loading()
            WebauthnState.ShowPasskeysTooltip -> TooltipView(viewModel)
        }
    }
}

@Composable
private fun ColumnScope.TooltipView(viewModel: WebauthnViewModel) {
    val painter = painterResource(id = R.drawable.passkeys)
    Image(
        painter = painter,
        contentDescription = "Bag with lock and key",
        contentScale = ContentScale.Fit,
        modifier = Modifier
            .fillMaxWidth()
            .height(100.dp)
            .align(Alignment.CenterHorizontally)
    )
    Spacer(modifier = Modifier.height(8.dp))

    Text(
        modifier = Modifier.align(Alignment.CenterHorizontally),
        text = "Safer with passkeys",
        style = MaterialTheme.typography.h4,
        color = MaterialTheme.colors.onBackground,
    )
    Spacer(modifier = Modifier.height(8.dp))

    // The three benefit rows share this layout, each indented 16dp with an icon followed by text
    // padded 8dp from it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Default.Password, contentDescription = "Password icon",
            tint = MaterialTheme.colors.onBackground
        )
        Text(
            modifier = Modifier.padding(start = 8.dp),
            text = "With passkeys, you don't need to create or remember complex passwords",
            color = MaterialTheme.colors.onBackground,
            style = MaterialTheme.typography.body1
        )
    }
    Spacer(modifier = Modifier.height(8.dp))

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Default.Fingerprint, contentDescription = "Fingerprint icon",
            tint = MaterialTheme.colors.onBackground
        )
        Text(
            modifier = Modifier.padding(start = 8.dp),
            text = "Passkeys are encrypted digital keys you create using your fingerprint, face, or screen lock",
            color = MaterialTheme.colors.onBackground,
            style = MaterialTheme.typography.body1
        )
    }

    Spacer(modifier = Modifier.height(8.dp))

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Default.Devices, contentDescription = "Devices icon",
            tint = MaterialTheme.colors.onBackground
        )
        Text(
            modifier = Modifier.padding(start = 8.dp),
            text = "They are saved to a password manager, so you can sign in on other devices",
            color = MaterialTheme.colors.onBackground,
            style = MaterialTheme.typography.body1
        )
    }

    Spacer(modifier = Modifier.height(8.dp))


    // SpaceBetween pushes the primary button to the start and Skip to the end of the row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Padding comes before the fraction, so the half is taken of the width left after 16dp of
        // padding; in a 300dp row the button is 142dp wide and takes 158dp with its padding.
        Button(
            modifier = Modifier
                .padding(8.dp)
                .fillMaxWidth(fraction = 0.5f),
            colors = PaymentsTheme.primaryButtonStyle.getComposeColors(),
            onClick = { viewModel.dispatch(WebauthnActions.StartBiometricAuth) }) {
            Text("Create a passkey")
        }

        TextButton(
            modifier = Modifier.padding(8.dp),
            colors = ButtonDefaults.textButtonColors(
                contentColor = Color.Gray
            ),
            onClick = { viewModel.dispatch(WebauthnActions.SkipPasskeys) },
        ) {
            Text(text = "Skip")
        }
    }
}
