/*
 * Koin module whose factory definitions build a new PhoneNumberViewModel or OtpViewModel on every
 * request, filling each constructor parameter from the same container.
 */
package tech.zendania.feature.phone.presentation.di

import org.koin.dsl.module
import tech.zendania.feature.phone.presentation.OtpViewModel
import tech.zendania.feature.phone.presentation.PhoneNumberViewModel

object PhoneNumberPresentationDI {
    val module =
        module {

            factory {
                PhoneNumberViewModel(
                    getUserAuthStateInteractor = get(),
                    savePhoneNumber = get(),
                    isPasskeysSupported = get(),
                    userRepository = get(),
                    phoneNumberRepository = get(),
                    authUserPasskeys = get()
                )
            }

            factory {
                // Each of the seven positional get() calls resolves the type of the constructor
                // parameter at its position, so adding a parameter needs another get() here.
                OtpViewModel(
                    get(),
                    get(),
                    get(),
                    get(),
                    get(),
                    get(),
                    get()
                )
            }
        }
}
