package tech.zendania.feature.phone.presentation

import kotlinx.coroutines.flow.FlowCollector
import tech.zendania.components.ui.FormFieldEntry

// Passes on only entries that are complete and carry a value.
class PhoneNumberViewModelFilterCollector(
     private val downstream: FlowCollector<FormFieldEntry>
) : FlowCollector<FormFieldEntry> {
    /**
     * Rejected entries are discarded rather than buffered, so downstream receives nothing for
     * them.
     */
    override suspend fun emit(value: FormFieldEntry) {
        if (value.isComplete) {
            if (value.value != null) {
                downstream.emit(value)
            }
        }
    }
}
