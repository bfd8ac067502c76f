package tech.zendania.feature.phone.presentation

import kotlinx.coroutines.flow.FlowCollector

/**
 * Reports the failure downstream as an Error result, passing the throwable unchanged.
 */
internal suspend fun FlowCollector<PhoneNumberResults>.emitFirstProcessError(error: Throwable) {
        emit(PhoneNumberResults.Error(error))
    }
