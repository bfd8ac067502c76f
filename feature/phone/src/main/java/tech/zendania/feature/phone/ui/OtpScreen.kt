/*
 * Renders the OTP verification screen and connects it to an OtpViewModel obtained from Koin.
 * OtpScreen turns the view model's state flow into Compose state and collects its one-shot
 * effects: it shows a toast, moves focus to the OTP field, or passes a PaymentScreen to the
 * destination callback. On first composition it also dispatches SendOtp. OtpScreenBody builds the
 * skip link, error banner, phone number, OTP input and resend row from that state, and every user
 * action goes back as a dispatch. ResendCodeButton shows a spinner in place of its label while a
 * resend is running.
 */
package tech.zendania.feature.phone.ui

import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.ContentAlpha
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import tech.zendania.components.ui.Error
import tech.zendania.components.ui.Loading
import tech.zendania.components.ui.OTPElementUI
import tech.zendania.components.ui.PaymentScreen
import tech.zendania.components.ui.ScrollableTopLevelColumn
import tech.zendania.components.ui.theme.disabled
import tech.zendania.feature.phone.R
import tech.zendania.feature.phone.presentation.OtpActions
import tech.zendania.feature.phone.presentation.OtpEffects
import tech.zendania.feature.phone.presentation.OtpState
import tech.zendania.feature.phone.presentation.OtpViewModel

/**
 * Alpha used to dim the skip link and the resend prompt against normal content.
 */
private const val DisabledAlpha = 0.6F
/**
 * Pause in milliseconds before the OTP field is focused and the keyboard is shown.
 */
private const val FocusDelay = 200L

/**
 * Entry composable for the OTP screen.
 *
 * [destination] is called with the screen to navigate to.
 */
@Composable
fun OtpScreen(destination: (PaymentScreen) -> Unit) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // Remembered so the same requester survives recomposition; it is passed down to OTPElementUI
    // so the RequestOtpFocus effect can focus that field.
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    val viewModel: OtpViewModel = koinViewModel()
    // Until the flow emits, the screen renders with a default OtpState.
    val state by viewModel.observeState().collectAsState(OtpState())

    // Keyed on Unit, so this runs once each time the screen enters composition.
    LaunchedEffect(Unit) {
        // Collecting never returns, so it runs in a child coroutine; launch returns at once and
        // the SendOtp dispatch below is not blocked.
        launch {
            viewModel.observeSideEffect().collect { effect ->
                when (effect) {
                    OtpEffects.ShowSuccessResend -> {
                        // Reads the string through context resources because stringResource is
                        // composable and can't be called inside a coroutine.
                        val message = context.resources.getString(R.string.verification_code_sent)
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                    }

                    OtpEffects.RequestOtpFocus -> {
                        // Suspends this collector, so any later effects wait until the focus
                        // request is done.
                        delay(FocusDelay)
                        focusRequester.requestFocus()
                        // With no keyboard controller, focus is still requested but the keyboard
                        // is not forced open.
                        keyboardController?.show()
                    }

                    // The screen never navigates by itself; each of these effects maps to one
                    // PaymentScreen, and the caller's destination callback performs the
                    // navigation.
                    OtpEffects.TakeBiometrics -> destination(PaymentScreen.Biometrics)
                    OtpEffects.ConfirmPayments -> destination(PaymentScreen.PaymentConfirmation)
                    OtpEffects.ChangePhoneNumber -> destination(PaymentScreen.PhoneNumber)
                    OtpEffects.AddCard -> destination(PaymentScreen.AddCard)
                    OtpEffects.SuccessTransaction -> destination(PaymentScreen.Success)
                    else -> Unit
                }
            }
        }
        // Asks the view model to send the first code as soon as the screen appears.
        viewModel.dispatch(OtpActions.SendOtp)
    }

    // Restarts whenever isLoading changes; only the change to true acts. When loading ends, focus
    // returns only through a RequestOtpFocus effect.
    LaunchedEffect(state.isLoading) {
        if (state.isLoading) {
            // Forces focus off the OTP field so input stops while a request runs.
            focusManager.clearFocus(force = true)
            keyboardController?.hide()
        }
    }

    OtpScreenBody(state, viewModel, focusRequester)
}

@Composable
private fun OtpScreenBody(
    state: OtpState,
    viewModel: OtpViewModel,
    focusRequester: FocusRequester
) {
    // In a Box, later children draw on top, so the Loading indicator emitted first sits beneath
    // the column.
    Box {
        if (state.isLoading) Loading()
        ScrollableTopLevelColumn(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .padding(32.dp)
        ) {
            // The skip link stays clickable even while loading and dispatches GuestCheckout.
            Text(
                text = stringResource(id = R.string.skip),
                color = MaterialTheme.colors.onSurface.copy(alpha = DisabledAlpha),
                style = MaterialTheme.typography.overline,
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.End)
                    .padding(top = 4.dp, bottom = 8.dp)
                    .clickable { viewModel.dispatch(OtpActions.GuestCheckout) },
                textAlign = TextAlign.End
            )

            // Shown and hidden with an animation whenever an error is present in state.
            AnimatedVisibility(visible = state.error != null) {
                Error(state.error)
            }
            Text(
                text = stringResource(id = R.string.verification_otp_description),
                color = MaterialTheme.colors.onSurface,
                style = MaterialTheme.typography.body1,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp, bottom = 8.dp),
                textAlign = TextAlign.Center
            )
            // Shows state.phoneNumber exactly as the view model supplies it.
            Text(
                text = state.phoneNumber,
                color = MaterialTheme.colors.onSurface,
                style = MaterialTheme.typography.subtitle2,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                textAlign = TextAlign.Center
            )
            Text(
                text = stringResource(id = R.string.verification_otp_description2),
                color = MaterialTheme.colors.onSurface,
                style = MaterialTheme.typography.body1,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                textAlign = TextAlign.Center
            )
            // The entered digits live in the view model's otpElement rather than in OtpState; the
            // field is disabled while loading.
            OTPElementUI(
                enabled = !state.isLoading,
                otpElement = viewModel.otpElement,
                modifier = Modifier.padding(vertical = 10.dp),
                focusRequester = focusRequester
            )
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = stringResource(id = R.string.verification_resend_description),
                    color = MaterialTheme.colors.onSurface,
                    style = MaterialTheme.typography.body1,
                    modifier = Modifier.alpha(DisabledAlpha)
                )
                Spacer(modifier = Modifier.width(8.dp))
                // Receives both loading flags, so one resend can't be started while another
                // request is running.
                ResendCodeButton(
                    isProcessing = state.isLoading,
                    isSendingNewCode = state.isProcessingResend,
                    onClick = { viewModel.dispatch(OtpActions.Resend) }
                )
            }
        }
    }
}

@Composable
private fun ResendCodeButton(isProcessing: Boolean, isSendingNewCode: Boolean, onClick: () -> Unit) {
    // Text and spinner are always both composed and centred on each other; alpha alone decides
    // which one shows, so the button keeps the label's size.
    Box(
        modifier = Modifier
            .border(
                width = 1.dp,
                color = MaterialTheme.colors.disabled,
                shape = MaterialTheme.shapes.small
            )
            .clip(MaterialTheme.shapes.small)
            .clickable(
                enabled = !isProcessing && !isSendingNewCode,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = stringResource(R.string.verification_resend),
            color = MaterialTheme.colors.onBackground,
            style = MaterialTheme.typography.button,
            modifier = Modifier
                .padding(vertical = 4.dp, horizontal = 12.dp)
                .alpha(
                    when {
                        // The first matching branch wins: with isProcessing and isSendingNewCode
                        // both true, the label is dimmed rather than hidden, while the spinner
                        // still shows at full alpha.
                        isProcessing -> ContentAlpha.disabled
                        isSendingNewCode -> 0f
                        else -> ContentAlpha.high
                    }
                )
        )

        // The spinner is always laid out at 18 dp and is only made visible while a new code is
        // being sent.
        CircularProgressIndicator(
            modifier = Modifier
                .size(18.dp)
                .alpha(if (isSendingNewCode) 1f else 0f),
            color = MaterialTheme.colors.onBackground,
            strokeWidth = 1.dp
        )
    }
}
