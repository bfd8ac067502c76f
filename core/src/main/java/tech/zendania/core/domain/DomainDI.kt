/*
 * Koin module that declares how the domain layer is built. The analytics logger and the three
 * preference-backed repositories are singletons shared by every consumer. Each use case is a
 * factory, created fresh on every injection. Constructor arguments are resolved by type through
 * get(), so the module resolves only when a PaymentService and a Context are in the graph.
 */
package tech.zendania.core.domain

import org.koin.dsl.module
import tech.zendania.core.common.Analytics
import tech.zendania.core.domain.passkeys.WebauthnRepository
import tech.zendania.core.domain.passkeys.usecase.AuthUserPasskeys
import tech.zendania.core.domain.passkeys.usecase.CheckIfUserHasBiometricsRegistered
import tech.zendania.core.domain.passkeys.usecase.IsPasskeysSupported
import tech.zendania.core.domain.passkeys.usecase.RegisterUserPasskeys
import tech.zendania.core.domain.payment.usecase.AddCardUseCase
import tech.zendania.core.domain.payment.usecase.ConfirmPaymentUseCase
import tech.zendania.core.domain.payment.usecase.DetectSuccessStepFromUrl
import tech.zendania.core.domain.payment.usecase.GetCards
import tech.zendania.core.domain.phone.PhoneNumberRepository
import tech.zendania.core.domain.phone.usecase.GetPhoneNumber
import tech.zendania.core.domain.phone.usecase.SavePhoneNumber
import tech.zendania.core.domain.phone.usecase.SendOtp
import tech.zendania.core.domain.transaction.usecase.CreateTransaction
import tech.zendania.core.domain.transaction.usecase.GetSessionId
import tech.zendania.core.domain.transaction.usecase.GetTransactionStatus
import tech.zendania.core.domain.user.CheckIfUserIsRegisteredWithPhoneNumber
import tech.zendania.core.domain.user.CheckIfUserIsSignedIn
import tech.zendania.core.domain.user.GetUserAuthStateInteractor
import tech.zendania.core.domain.user.UserRepository
import tech.zendania.core.domain.user.VerifyOtp

/** The repositories and use cases; the PaymentService binding comes from the app. */
object DomainDI {
    val module = module {
        // A single instance, so every screen logs through the same object.
        single { Analytics() }
        // Each repository is built once from the Context in the graph and shared by every use case
        // that asks for it.
        single { UserRepository(get()) }
        single { PhoneNumberRepository(get()) }
        single { WebauthnRepository(get()) }
        // The use cases hold nothing but their dependencies, so a new instance per injection
        // shares no state between screens.
        factory { CreateTransaction(get()) }
        factory { GetSessionId(get()) }
        factory { GetTransactionStatus(get()) }
        factory { GetUserAuthStateInteractor(get()) }
        factory { CheckIfUserIsSignedIn(get()) }
        factory { CheckIfUserIsRegisteredWithPhoneNumber(get()) }
        factory { VerifyOtp(get()) }
        // Resolves the PaymentService and the shared PhoneNumberRepository by parameter type.
        factory { SendOtp(get(), get()) }
        factory { SavePhoneNumber(get()) }
        factory { GetPhoneNumber(get()) }
        factory { GetCards(get()) }
        factory { AddCardUseCase(get()) }
        factory { ConfirmPaymentUseCase(get()) }
        factory { DetectSuccessStepFromUrl(get()) }
        // Needs no dependencies, since it reads only the OS version.
        factory { IsPasskeysSupported() }
        // The arguments are the service and the phone repository. The two passkey sign-in use
        // cases below also get a fresh GetTransactionStatus factory instance as their third
        // argument.
        factory { CheckIfUserHasBiometricsRegistered(get(), get()) }
        factory { AuthUserPasskeys(get(), get(), get()) }
        factory { RegisterUserPasskeys(get(), get(), get()) }
    }
}
