/*
 * Renders the phone-number step of a payment flow. A Koin-provided view model supplies a state
 * stream, a side-effect stream and a phone controller. Each effect is turned into a PaymentScreen
 * destination through the destination callback. State shows a loading or error indicator above the
 * phone input, followed by the total amount and an action row. In that row, whether the phone
 * field is blank drives spring animations that trade width between a pay button and a passkey
 * autofill card. Every user action is dispatched to the view model rather than navigating
 * directly.
 */
package tech.zendania.feature.phone.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import org.koin.androidx.compose.koinViewModel
import tech.zendania.components.ui.Error
import tech.zendania.components.ui.Loading
import tech.zendania.components.ui.PaymentScreen
import tech.zendania.components.ui.PhoneNumberCollectionSection
import tech.zendania.components.ui.TotalAmount
import tech.zendania.components.ui.theme.blueSecondaryVariant
import tech.zendania.feature.phone.R
import tech.zendania.feature.phone.presentation.PhoneNumberActions
import tech.zendania.feature.phone.presentation.PhoneNumberEffects
import tech.zendania.feature.phone.presentation.PhoneNumberState
import tech.zendania.feature.phone.presentation.PhoneNumberViewModel

@Composable
fun PhoneScreen(
    destination: (PaymentScreen) -> Unit,
) {
    val viewModel: PhoneNumberViewModel = koinViewModel<PhoneNumberViewModel>()
    // Keyed on Unit, so collection starts once when the screen enters composition and is not
    // restarted by recompositions. collectLatest cancels a still-running handler when a newer
    // effect arrives.
    LaunchedEffect(Unit) {
        viewModel.observeSideEffect().collectLatest { effects ->
            when (effects) {
                // Idle maps to no navigation, so a neutral emission leaves the screen in place.
                PhoneNumberEffects.Idle -> Unit
                is PhoneNumberEffects.TakeBiometrics -> destination(PaymentScreen.Biometrics)
                is PhoneNumberEffects.AddCard -> destination(PaymentScreen.AddCard)
                is PhoneNumberEffects.OtpAndRegisterBiometrics -> destination(PaymentScreen.Otp)
                PhoneNumberEffects.PaymentConfirmation ->
                    destination(PaymentScreen.PaymentConfirmation)
            }
        }
    }
    // Starts as false until the controller's flow emits, so the pay button is disabled on the
    // first frame.
    val isEnabled by viewModel.phoneController.isComplete().collectAsState(false)

    // The initial Idle matches the Idle branch below, so nothing is drawn above the input before
    // the first real state arrives.
    val viewState by viewModel.observeState().collectAsState(PhoneNumberState.Idle)

    Box(modifier = Modifier.wrapContentSize()) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            with(viewState) {
                // Only Loading and Error produce UI here. The else branch covers any other state
                // subtype by drawing nothing.
                when (this) {
                    PhoneNumberState.Loading -> Loading()
                    PhoneNumberState.Idle -> Unit
                    is PhoneNumberState.Error -> Error(this.message)
                    else -> Unit
                }
            }

            PhoneNumberCollectionSection(
                true,
                viewModel.phoneController,
                stringResource(R.string.phone_number_section),
            ) {
                // Dispatches the same action as the pay button below, so submitting from the
                // section and from the button goes through one path.
                viewModel.dispatch(PhoneNumberActions.SubmitPhoneNumber)
            }

            Spacer(modifier = Modifier.height(16.dp))

            TotalAmount(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .align(Alignment.CenterHorizontally),
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // True while the field value is null or blank, and initially true before the flow
                // emits. Typing "5" flips it to false and retargets all three animations below.
                val isPasskeysFocused by viewModel.phoneController.formFieldValue.map {
                    it.value.isNullOrBlank()
                }.collectAsState(true)
                // Blank field: the card animates to full width (1f). Non-blank: it animates to
                // half width (.5f).
                val cardWidth by animateFloatAsState(
                    targetValue = if (isPasskeysFocused) 1f else .5f,
                    animationSpec = spring(),
                    label = "cardWidth"
                )
                // Blank: the button row collapses to width 0. Non-blank: it grows to .7 of the
                // available width, so the button only takes space once something is typed.
                val buttonWidth by animateFloatAsState(
                    targetValue = if (isPasskeysFocused) 0f else .7f,
                    animationSpec = spring(),
                    label = "buttonWidth"
                )
                // Goes from 1 to 0 as the field fills. It is reused inverted for the button row,
                // so one fades out while the other fades in.
                val textAlpha by animateFloatAsState(
                    targetValue = if (isPasskeysFocused) 1f else 0f,
                    animationSpec = spring(),
                    label = "textAlpha"
                )
                // With textAlpha at 1 this row has alpha 0 and width 0. When the field is
                // non-blank, it reaches alpha 1 and width .7 together.
                Row(
                    modifier = Modifier
                        .fillMaxWidth(buttonWidth)
                        .alpha(1 - textAlpha)
                        .height(54.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly
                ) {
                    // Dispatches SubmitPhoneNumber only while isEnabled is true, which depends on
                    // the controller reporting the number complete. The card and icon have no such
                    // gate.
                    Button(
                        modifier = Modifier
                            .height(54.dp)
                            .fillMaxWidth(),
                        onClick = { viewModel.dispatch(PhoneNumberActions.SubmitPhoneNumber) },
                        enabled = isEnabled,
                        elevation = ButtonDefaults.elevation(
                            defaultElevation = 8.dp,
                            pressedElevation = 10.dp
                        ),
                        content = {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Text(
                                    stringResource(R.string.hint_pay_now),
                                )
                            }
                        }
                    )
                    // A 4dp gap, then a 1dp-wide divider in onBackground at 80% alpha, separating
                    // the button from the passkey card.
                    Spacer(modifier = Modifier.width(4.dp))
                    Spacer(
                        modifier = Modifier
                            .height(54.dp)
                            .width(1.dp)
                            .background(
                                MaterialTheme.colors.onBackground.copy(
                                    alpha = .8f
                                )
                            )
                            .padding(horizontal = 1.dp)
                    )
                }

                // The card and the icon inside it each have their own clickable. Both dispatch
                // AutofillSignIn, so a tap anywhere on the card requests passkey sign-in.
                Card(
                    modifier = Modifier
                        .clickable {
                            viewModel.dispatch(PhoneNumberActions.AutofillSignIn)
                        }
                        .fillMaxWidth(cardWidth),
                    shape = MaterialTheme.shapes.medium.copy(CornerSize(14.dp)),
                    backgroundColor = MaterialTheme.colors.background,
                    elevation = 8.dp
                )
                {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The label is composed only while the field is blank. When typing starts
                        // it leaves composition at once, so only its fade-in, not a fade-out, is
                        // visible.
                        if (isPasskeysFocused) {
                            Text(
                                text = stringResource(R.string.login_passkeys),
                                modifier = Modifier.alpha(textAlpha),
                                style = MaterialTheme.typography.button,
                            )
                        }
                        // The icon stays in both modes at a fixed 54dp. It is the only content
                        // left in the half-width card once a number is typed.
                        Icon(
                            imageVector = Icons.Outlined.Fingerprint,
                            contentDescription = "Passkeys AutoFill",
                            modifier = Modifier
                                .size(54.dp)
                                .clickable {
                                    viewModel.dispatch(PhoneNumberActions.AutofillSignIn)
                                }
                                .padding(4.dp),
                            tint = MaterialTheme.colors.blueSecondaryVariant
                        )
                    }
                }
            }
            // Bottom spacing below the action row closes the column.
            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}
