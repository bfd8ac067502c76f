package tech.zendania.feature.phone.presentation

import kotlinx.coroutines.flow.FlowCollector

/**
 * Marks the stream as busy again with the same InFlight result.
 */
internal suspend fun FlowCollector<PhoneNumberResults>.emitSecondInFlight() {
        emit(PhoneNumberResults.InFlight)
    }
