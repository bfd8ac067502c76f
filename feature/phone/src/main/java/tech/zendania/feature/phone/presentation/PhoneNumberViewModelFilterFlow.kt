/*
 * Wraps an upstream flow so that collectors get only complete entries that hold a non-null value.
 */
package tech.zendania.feature.phone.presentation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tech.zendania.components.ui.FormFieldEntry

class PhoneNumberViewModelFilterFlow(
     private val upstream: Flow<FormFieldEntry>
) : Flow<FormFieldEntry> {
    override suspend fun collect(collector: FlowCollector<FormFieldEntry>) {
        // Each collect call runs its own upstream collection through a new filter.
        upstream.collect(PhoneNumberViewModelFilterCollector(collector))
    }
}
