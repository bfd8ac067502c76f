/*
 * Declares a Koin module for the cards screen: a shared address repository built from the Android
 * Context, and a view model created per request from payment use cases, the user repository and
 * analytics, all resolved from the container.
 */
package tech.zendania.cards.presentation

import android.content.Context
import org.koin.dsl.module
import tech.zendania.components.ui.address.AddressRepository
import tech.zendania.components.ui.address.ResourceReader
import tech.zendania.core.common.Analytics
import tech.zendania.core.domain.payment.usecase.AddCardUseCase
import tech.zendania.core.domain.payment.usecase.ConfirmPaymentUseCase
import tech.zendania.core.domain.payment.usecase.DetectSuccessStepFromUrl
import tech.zendania.core.domain.payment.usecase.GetCards
import tech.zendania.core.domain.user.CheckIfUserIsSignedIn
import tech.zendania.core.domain.user.UserRepository
import tech.zendania.feature.payment.presentation.CardsViewModel

object CardsPresentationDI {
    val module = module {
        // Declared single, so one instance is reused across lookups; get<Context>() needs a
        // Context registered in some loaded module.
        single { AddressRepository(resourceReader = ResourceReader(get<Context>())) }
        // Factory, so each lookup builds a new view model; any dependency not registered in a
        // loaded module makes creation throw.
        factory {
            CardsViewModel(
                addCardUseCase = get<AddCardUseCase>(),
                detectSuccessStepFromUrlUseCase = get<DetectSuccessStepFromUrl>(),
                cardsUseCase = get<GetCards>(),
                getUserUseCase = get<CheckIfUserIsSignedIn>(),
                confirmPaymentUseCase = get<ConfirmPaymentUseCase>(),
                userRepository = get<UserRepository>(),
                analytics = get<Analytics>(),
            )
        }
    }
}
