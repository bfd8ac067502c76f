package tech.zendania.feature.phone.presentation

import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps the failure in Error exactly like the first variant does.
 */
internal suspend fun FlowCollector<PhoneNumberResults>.emitSecondProcessError(error: Throwable) {
        emit(PhoneNumberResults.Error(error))
    }
