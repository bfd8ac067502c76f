package tech.zendania.feature.launcher.presentation

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Koin factory definition that resolves all [LauncherViewModel] dependencies from the scope.
 */
private object LauncherViewModelFactory : Function2<Scope, ParametersHolder, LauncherViewModel> {
  /**
   * The seven positional get() calls resolve by each constructor parameter's type, so they must
   * match the constructor's arity.
   */
  override fun invoke(scope: Scope, parameters: ParametersHolder): LauncherViewModel =
      LauncherViewModel(scope.get(), scope.get(), scope.get(), scope.get(), scope.get(),
      scope.get(), scope.get())
}
