/*
 * Declares a Koin module that tells the container how to build WebauthnViewModel, supplying its
 * passkey use cases, transaction status lookup, repository and analytics by type.
 */
package tech.zendania.feature.passkeys.presentation

import org.koin.core.module.Module
import org.koin.dsl.module
import tech.zendania.core.common.Analytics
import tech.zendania.core.domain.passkeys.WebauthnRepository
import tech.zendania.core.domain.passkeys.usecase.AuthUserPasskeys
import tech.zendania.core.domain.passkeys.usecase.CheckIfUserHasBiometricsRegistered
import tech.zendania.core.domain.passkeys.usecase.IsPasskeysSupported
import tech.zendania.core.domain.passkeys.usecase.RegisterUserPasskeys
import tech.zendania.core.domain.transaction.usecase.GetTransactionStatus

object WebAuthnPresentationDI {
    /**
     * Koin must load this module at startup, or nothing can resolve WebauthnViewModel.
     */
    val module: Module = module {
        // Because this is a factory and not a single, each request gets a fresh view model, so no
        // state carries over from an earlier use.
        factory {
            // Each get looks up a binding by its type, so all seven of these types must be bound
            // in a loaded module or construction fails.
            WebauthnViewModel(
                authUserPasskeys = get<AuthUserPasskeys>(),
                isPasskeysSupported = get<IsPasskeysSupported>(),
                transactionStatus = get<GetTransactionStatus>(),
                webauthnRepository = get<WebauthnRepository>(),
                registerUserPasskeys = get<RegisterUserPasskeys>(),
                checkIfUserHasBiometricsRegistered = get<CheckIfUserHasBiometricsRegistered>(),
                analytics = get<Analytics>()
            )
        }
    }
}
