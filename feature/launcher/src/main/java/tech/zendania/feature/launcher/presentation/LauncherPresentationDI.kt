/*
 * Registers LauncherViewModel in a Koin module.
 */
package tech.zendania.feature.launcher.presentation

import org.koin.dsl.module

object LauncherPresentationDI {
    val module = module {
        // A factory builds a fresh instance per injection, and the seven get() calls resolve
        // constructor arguments by type.
        factory {
            LauncherViewModel(
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
            )
        }
    }
}
