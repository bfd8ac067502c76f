/*
 * Screen state is loading, idle, or an error whose cause defaults to null when omitted.
 */
package tech.zendania.feature.launcher.presentation

import tech.zendania.core.common.InfiniteState

sealed class LauncherState : InfiniteState {

    object Loading : LauncherState()

    object Idle : LauncherState()

    data class Error(val exception: Throwable? = null) : LauncherState()
}
