/*
 * Turns an upstream flow of entries into a flow of their values, with a null value becoming an
 * empty string.
 */
package tech.zendania.feature.phone.presentation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tech.zendania.components.ui.FormFieldEntry

class PhoneNumberViewModelMapFlow(
     private val upstream: Flow<FormFieldEntry>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call runs its own upstream collection through a new mapper.
        upstream.collect(PhoneNumberViewModelMapCollector(collector))
    }
}
