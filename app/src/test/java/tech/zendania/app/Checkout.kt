/*
 * Gives the Robolectric tests the steps a merchant app and a shopper take outside the screens.
 * startCheckout launches the activity with the same extras a merchant would, koin reaches the
 * shared singletons, lastSmsCode reads the code from the log, and registerShopper seeds the shared
 * payment service with a known shopper. completeThreeDs drives the bank's web view, and
 * takeEffects drains a view model's pending effects.
 */
package tech.zendania.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import tech.zendania.core.common.Effect
import tech.zendania.core.common.ViewModel
import tech.zendania.core.domain.PaymentService

/** Starts the checkout as a merchant app would. */
fun startCheckout(
    total: Double = 12.50,
    tax: Double = 2.10,
    phoneNumber: String? = null,
    countryCode: String? = null,
): ActivityScenario<CheckoutActivity> =
    ActivityScenario.launchActivityForResult(
        Intent(ApplicationProvider.getApplicationContext(), CheckoutActivity::class.java)
            .putExtra(CheckoutActivity.EXTRA_TOTAL, total)
            .putExtra(CheckoutActivity.EXTRA_TAX, tax)
            .putExtra(CheckoutActivity.EXTRA_PHONE_NUMBER, phoneNumber)
            .putExtra(CheckoutActivity.EXTRA_COUNTRY_CODE, countryCode),
    )

/**
 * Reads from the global Koin context, so it works only after the Application has started Koin and
 * before tearDown stops it.
 */
inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

/** The last SMS code that the payment service sent. */
fun lastSmsCode(): String =
    Regex("""\b\d{6}\b""").find(ShadowLog.getLogsForTag("SMS").last().msg)!!.value

/** A shopper who paid before: registered by SMS code, with these cards and maybe a passkey. */
fun registerShopper(phoneNumber: String, passkey: Boolean = false, cards: List<String> = emptyList()) =
    runBlocking {
        // The order matters: a transaction and a session come first, and verifyOtp needs the code
        // that sendOtp has just logged, so the number counts as registered before any cards or the
        // passkey are added.
        val service = koin<PaymentService>()
        service.createTransaction(1.0, 0.0)
        service.createSession()
        service.sendOtp(phoneNumber)
        service.verifyOtp(lastSmsCode(), phoneNumber)
        cards.forEach { service.addCard(it, "12/40", "123", "Jane Doe", emptyMap()) }
        if (passkey) service.registerPasskey(phoneNumber)
    }

/** Tells the 3-D Secure web view that the bank's success page started loading. */
fun ActivityScenario<CheckoutActivity>.completeThreeDs() = onActivity { activity ->
    val webView = findWebView(activity.window.decorView)!!
    // Calls the client's onPageStarted directly with the success URL, as if the bank had
    // redirected; the !! throws if no WebView is in the hierarchy yet.
    shadowOf(webView).webViewClient.onPageStarted(webView, koin<PaymentService>().threeDsSuccessUrl, null)
}

/**
 * Depth-first: the first WebView found, searching children in order, is returned.
 */
private fun findWebView(view: View): WebView? = view as? WebView
    ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

/** The side effects that the view model has emitted so far and nobody has taken. */
fun <E : Effect> ViewModel<*, *, *, E>.takeEffects(): List<E> {
    // Idling first lets work already posted to the main thread emit its effects before collection
    // starts.
    shadowOf(Looper.getMainLooper()).idle()
    val effects = mutableListOf<E>()
    // The effect flow does not complete, so collection stops after 100 ms; withTimeoutOrNull then
    // returns null, and the effects gathered so far are kept.
    runBlocking { withTimeoutOrNull(100) { observeSideEffect().collect { effects += it } } }
    return effects
}
