package tech.zendania.feature.phone.presentation

import kotlinx.coroutines.flow.FlowCollector
import tech.zendania.components.ui.FormFieldEntry

// Maps each entry to its value, using an empty string when there is none.
class PhoneNumberViewModelMapCollector(
     private val downstream: FlowCollector<String>
) : FlowCollector<FormFieldEntry> {
    override suspend fun emit(value: FormFieldEntry) {
        // A null value becomes an empty string, so downstream cannot tell absent from blank.
        downstream.emit(value.value ?: "")
    }
}
