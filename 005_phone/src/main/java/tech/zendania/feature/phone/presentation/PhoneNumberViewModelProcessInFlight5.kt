package tech.zendania.feature.phone.presentation

import kotlinx.coroutines.flow.FlowCollector

/**
 * Marks the stream as busy; InFlight carries no payload or error.
 */
internal suspend fun FlowCollector<PhoneNumberResults>.emitFirstInFlight() {
        emit(PhoneNumberResults.InFlight)
    }
