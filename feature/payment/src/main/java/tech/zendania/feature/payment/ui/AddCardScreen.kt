/*
 * Runs the add-card flow. AddCardScreen takes a CardsViewModel from Koin and reads its state and
 * completion flows. It shows either the card form or a 3DS redirect page, and a single collector
 * turns the view model's side effects into navigation through the destination callback.
 * AddCardBody shows the form with a loading layer, an inline error and an Add button that
 * dispatches AddCard. RedirectWebView loads the Redirect3Ds URL and reports each page start back
 * as RedirectionUrlLoaded, so the view model ends the redirect by emitting a new state.
 */
package tech.zendania.feature.payment.ui

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.http.SslError
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.accompanist.web.AccompanistWebViewClient
import com.google.accompanist.web.LoadingState
import com.google.accompanist.web.rememberWebViewNavigator
import com.google.accompanist.web.rememberWebViewState
import com.google.accompanist.web.WebView as AccompanistWebView
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import tech.zendania.components.ui.CardDetailsSectionElementUI
import tech.zendania.components.ui.Error
import tech.zendania.components.ui.IdentifierSpec
import tech.zendania.components.ui.Loading
import tech.zendania.components.ui.PaymentScreen
import tech.zendania.components.ui.ScrollableTopLevelColumn
import tech.zendania.components.ui.theme.PaymentsTheme
import tech.zendania.components.ui.theme.getComposeColors
import tech.zendania.feature.payment.presentation.CardsActions
import tech.zendania.feature.payment.presentation.CardsEffects
import tech.zendania.feature.payment.presentation.CardsState
import tech.zendania.feature.payment.presentation.CardsViewModel

@Composable
fun AddCardScreen(destination: (PaymentScreen) -> Unit) {
    // AddCardBody gets this same instance, so the form controller, the button and the side-effect
    // collector all work on one view model.
    val viewModel = koinViewModel<CardsViewModel>()
    // Keyed on Unit, so side effects are collected once while the screen is in composition and
    // collection stops when it leaves.
    LaunchedEffect(Unit) {
        launch {
            // destination is called once for each emitted effect, so an effect that is emitted
            // twice navigates twice.
            viewModel.observeSideEffect().collect { sideEffect ->
                when (sideEffect) {
                    // Idle and RequireAddingNewCard need no navigation, since this screen already
                    // shows the card form.
                    CardsEffects.Idle -> {}
                    CardsEffects.PaymentSucceeded -> destination(PaymentScreen.Success)
                    CardsEffects.VerifyOtpAndSignIn -> destination(PaymentScreen.Otp)
                    CardsEffects.RequireAddingNewCard -> {}

                }
            }
        }
    }

    // collectAsState with no initial value only compiles on a StateFlow, so isComplete always has
    // a current value and the button's enabled flag is never missing.
    val isContinueEnabled =
        viewModel.isComplete().collectAsState()
    // The Idle initial value shows the plain form, with no loading or error, until the view model
    // emits its first state.
    val state = viewModel.observeState()
        .collectAsState(initial = CardsState.Idle)
    // While a 3DS redirect is pending, the web view replaces the form entirely; the form comes
    // back as soon as the state changes.
    if (state.value is CardsState.Redirect3Ds) {
        // The view model gets only the started URL and the fixed flag true, never the page
        // content. It must judge from the URL alone when the 3DS step is done.
        RedirectWebView(state.value) { url ->
            viewModel.dispatch(CardsActions.RedirectionUrlLoaded(url, true))
        }

    } else {
        // Passing the unwrapped values means AddCardBody recomposes whenever either the state or
        // the completion flag changes.
        AddCardBody(state.value, viewModel, isContinueEnabled.value)
    }
}

@Composable
private fun AddCardBody(
    state: CardsState,
    viewModel: CardsViewModel,
    isContinueEnabled: Boolean,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        // In a Box, later children are drawn over earlier ones. Loading is placed before the
        // column, so the form stays drawn on top of the loading indicator rather than being hidden
        // by it.
        if (state is CardsState.Loading) {
            Loading()
        }
        ScrollableTopLevelColumn(Modifier.fillMaxWidth()) {

            // The controller is a view model property, so entered card values outlive
            // recomposition. The empty hiddenIdentifiers set hides none of the section's fields.
            CardDetailsSectionElementUI(
                enabled = true,
                controller = viewModel.cardDetailsSectionController,
                hiddenIdentifiers = setOf(),
                initialLastNameValue = IdentifierSpec.name
            )
            // The error shows under the form while the fields stay enabled, so the user can
            // correct the details and tap Add again.
            if (state is CardsState.Error) {
                Error(state.message)
            }
            val modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 16.dp)

            // The button follows isComplete, so AddCard can only be tapped once the card details
            // are complete.
            Button(
                onClick = { viewModel.dispatch(CardsActions.AddCard()) },
                modifier = modifier,
                enabled = isContinueEnabled,
                colors = PaymentsTheme.primaryButtonStyle.getComposeColors(
                ),
                content = {
                    Row(
                        Modifier
                            .fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // With SpaceBetween and a single child, the label sits at the start of the
                        // button rather than in its centre.
                        Text("Add")
                    }
                },
            )
        }
    }

}

/**
 * Turns off the lint warnings for enabling JavaScript and adding a JavaScript interface in
 * onCreated below.
 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
@Composable
fun RedirectWebView(
    state: CardsState,
    onUrlStarted: (String) -> Unit,
) {
    // The cast throws for any other state, so callers must check for Redirect3Ds first, as
    // AddCardScreen does.
    val redirectState = state as CardsState.Redirect3Ds

    ScrollableTopLevelColumn(Modifier.fillMaxWidth()) {

        // fillMaxHeight(0.8f) takes 80 percent of the incoming maximum height; for example, an 800
        // dp limit gives 640 dp.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.8f),
            contentAlignment = Alignment.TopStart,

            ) {
            // webViewState holds the page load for redirectState.url, and its loadingState drives
            // the Loading indicator below.
            val webViewState = rememberWebViewState(redirectState.url)
            // An empty string means no error, and nothing here clears the value once it is set.
            val error = remember { mutableStateOf("") }
            val webViewNavigator = rememberWebViewNavigator()
            // Remembered without keys, so the client keeps the first onUrlStarted it captured
            // across recompositions.
            val webViewClient = remember {
                object : AccompanistWebViewClient() {

                    override fun onPageStarted(
                        view: WebView?,
                        url: String?,
                        favicon: Bitmap?
                    ) {
                        // Calling super first lets Accompanist update webViewState's loading
                        // state, which drives the Loading overlay below.
                        super.onPageStarted(view, url, favicon)
                        if (url != null) {
                            // Every started URL, including each redirect inside the 3DS page, is
                            // passed on; AddCardScreen dispatches it as RedirectionUrlLoaded with
                            // true.
                            onUrlStarted(url)
                            Log.d("WebView", url)
                        }
                    }

                    override fun onReceivedError(
                        view: WebView?,
                        request: WebResourceRequest?,
                        errorResponse: WebResourceError?
                    ) {
                        Log.d("WebView", errorResponse.toString())
                        // Only main-frame failures set the message, so a failed image or script
                        // leaves the page without an error. If errorResponse is null, the message
                        // is the text null, which is non-empty and still shows the Error.
                        if (request?.isForMainFrame == true) error.value = errorResponse?.description.toString()
                        super.onReceivedError(view, request, errorResponse)
                    }

                    override fun onReceivedSslError(
                        view: WebView?,
                        handler: SslErrorHandler?,
                        error: SslError?
                    ) {
                        Log.d("WebView", error.toString())
                        // The SSL error is only logged here, and the superclass's default handling
                        // decides whether the load goes on.
                        super.onReceivedSslError(view, handler, error)
                    }
                }
            }
            // Both overlays come before the web view in the Box, so the web view is drawn above
            // them.
            if (webViewState.loadingState is LoadingState.Loading) {
                Loading()
            }
            if (error.value.isNotEmpty()) {
                Error(error = error.value)
            }

            // captureBackPresses false leaves the system back button to the host navigation
            // instead of stepping through the page history. onCreated enables JavaScript, zoom and
            // automatic window opening, and registers an object under the name javaInterface.
            AccompanistWebView(
                state = webViewState,
                modifier = Modifier.fillMaxWidth(),
                captureBackPresses = false,
                navigator = webViewNavigator,
                onCreated = { webView ->

                    webView.settings.javaScriptEnabled = true
                    webView.settings.setSupportZoom(true)
                    webView.settings.javaScriptCanOpenWindowsAutomatically = true
                    webView.addJavascriptInterface(JavascriptInterface(), "javaInterface")
                },
                client = webViewClient
            )

        }
    }
}
