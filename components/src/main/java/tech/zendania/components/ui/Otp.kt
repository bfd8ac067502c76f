/*
 * Holds and shows a numeric one-time code. The controller's state flow is the single source of the
 * typed text: the field reads it through collectAsState and writes back through onValueChange,
 * which cleans the input. The element maps the same flow into a keyed form entry that turns
 * complete once the length reaches otpLength.
 */
package tech.zendania.components.ui

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

/** The digits of a one-time code of [otpLength] digits. */
class OTPController(val otpLength: Int) {
    val text = MutableStateFlow("")

    fun onValueChange(value: String) {
        // Non-digits are dropped before truncating, so pasting "12-34-56" with otpLength 4 stores
        // "1234".
        text.value = value.filter(Char::isDigit).take(otpLength)
    }
}

class OTPElement(val identifier: IdentifierSpec, val controller: OTPController) {
    /** The field's entry, complete once every digit is typed. */
    val formFieldValueFlow: Flow<List<Pair<IdentifierSpec, FormFieldEntry>>> =
        controller.text.map { listOf(identifier to FormFieldEntry(it, it.length == controller.otpLength)) }
}

@Composable
fun OTPElementUI(
    enabled: Boolean,
    otpElement: OTPElement,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester = FocusRequester(),
) {
    // The field shows this cleaned value, not the raw keystroke, because each change goes through
    // the controller first and comes back through this state.
    val code by otpElement.controller.text.collectAsState()
    OutlinedTextField(
        value = code,
        onValueChange = otpElement.controller::onValueChange,
        enabled = enabled,
        label = { Text("Verification code") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        modifier = modifier.focusRequester(focusRequester),
    )
}
