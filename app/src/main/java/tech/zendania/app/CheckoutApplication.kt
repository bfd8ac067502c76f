/*
 * Starts Koin for the process with the Android context and every feature's module, binding
 * PaymentService to the in-memory stub. Because that binding is a single, every use case, view
 * model and test helper asking Koin for PaymentService shares one instance and its state. Koin can
 * be started only once, so each test stops it in tearDown before the next Application starts it
 * again.
 */
package tech.zendania.app

import android.app.Application
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.dsl.module
import tech.zendania.cards.presentation.CardsPresentationDI
import tech.zendania.core.domain.DomainDI
import tech.zendania.core.domain.PaymentService
import tech.zendania.feature.launcher.presentation.LauncherPresentationDI
import tech.zendania.feature.passkeys.presentation.WebAuthnPresentationDI
import tech.zendania.feature.phone.presentation.di.PhoneNumberPresentationDI
import tech.zendania.stubs.InMemoryPaymentService

class CheckoutApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@CheckoutApplication)
            modules(
                module { single<PaymentService> { InMemoryPaymentService() } },
                DomainDI.module,
                LauncherPresentationDI.module,
                PhoneNumberPresentationDI.module,
                WebAuthnPresentationDI.module,
                CardsPresentationDI.module,
            )
        }
    }
}
