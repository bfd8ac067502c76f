/*
 * Keys and entries that form elements report: a field's identifier, plus its value with a
 * completeness flag.
 */
package tech.zendania.components.ui

/** Names a form field. */
data class IdentifierSpec(val v1: String) {
    companion object {
        val name = IdentifierSpec("name")
    }
}

/** A form field's value, and whether it is complete and valid. */
data class FormFieldEntry(val value: String?, val isComplete: Boolean)
