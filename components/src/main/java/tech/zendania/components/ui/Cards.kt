/*
 * Holds the card entry form and the saved-card row. Each CardField keeps its text in a state flow,
 * passes every edit through its own filter and judges the result with its own rule. The controller
 * builds the four fields and combines their texts into one completeness flow, and the composable
 * draws the visible fields from the same state. The saved-card row shows the brand, last digits
 * and holder, and a code field only when that card is selected and needs one.
 */
package tech.zendania.components.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.YearMonth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/** A field of the card form: its label, what it lets through, and when it is complete. */
class CardField(
    val identifier: IdentifierSpec,
    val label: String,
    val keyboardType: KeyboardType,
    private val accept: (String) -> String,
    val isValid: (String) -> Boolean,
) {
    /**
     * Starts empty, so no field is valid and the form is not complete at first.
     */
    val text = MutableStateFlow("")

    fun onValueChange(value: String) {
        // Only the filtered text is stored, so disallowed characters never appear; typing "12a"
        // into the CVC keeps "12".
        text.value = accept(value)
    }
}

/** The card form: number (Luhn rule), expiry MM/YY (not past), CVC and the holder's name. */
class CardDetailsSectionController(private val now: () -> YearMonth = YearMonth::now) {
    val number = CardField(IdentifierSpec("card_number"), "Card number", KeyboardType.Number,
        { it.filter { c -> c.isDigit() || c == ' ' }.take(23) }, ::isValidCardNumber)
    val expiry = CardField(IdentifierSpec("expiry"), "Expiry (MM/YY)", KeyboardType.Number,
        { it.filter { c -> c.isDigit() || c == '/' }.take(5) }, ::isValidExpiry)
    val cvc = CardField(IdentifierSpec("cvc"), "CVC", KeyboardType.NumberPassword,
        { it.filter(Char::isDigit).take(4) }, { it.length in 3..4 })
    val holder = CardField(IdentifierSpec.name, "Name on card", KeyboardType.Text,
        { it.take(64) }, { it.isNotBlank() })
    val fields = listOf(number, expiry, cvc, holder)

    /**
     * Re-evaluates on every change to any field, and needs all four to pass, including fields the
     * UI hides.
     */
    val isComplete: Flow<Boolean> = combine(fields.map { field -> field.text }) { values ->
        fields.zip(values).all { (field, value) -> field.isValid(value) }
    }

    private fun isValidExpiry(value: String): Boolean {
        // The slash is optional, so "1226" and "12/26" both match; anything else is invalid.
        val match = Regex("""(\d{2})/?(\d{2})""").matchEntire(value) ?: return false
        val month = match.groupValues[1].toInt()
        if (month !in 1..12) return false
        // The year is read as 20YY, and the expiry month counts as valid to its end: with the
        // clock at December 2026, 12/26 passes and 11/26 fails.
        return !YearMonth.of(2000 + match.groupValues[2].toInt(), month).isBefore(now())
    }
}

/**
 * The Luhn check: only digits count, 12 to 19 of them; from the right, every second digit is
 * doubled, with 9 taken off if over 9. For 4242 4242 4242 4242, the 2s stay 2 and the 4s become 8,
 * giving 80, so the number is valid; a final 1 gives 79, so it is not.
 */
fun isValidCardNumber(value: String): Boolean {
    val digits = value.filter(Char::isDigit)
    if (digits.length !in 12..19) return false
    val sum = digits.reversed().mapIndexed { index, c ->
        val digit = c.digitToInt()
        if (index % 2 == 1) (digit * 2).let { if (it > 9) it - 9 else it } else digit
    }.sum()
    return sum % 10 == 0
}

@Composable
fun CardDetailsSectionElementUI(
    enabled: Boolean,
    controller: CardDetailsSectionController,
    hiddenIdentifiers: Set<IdentifierSpec>,
    initialLastNameValue: IdentifierSpec,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // Hidden fields are left out of the layout only; they still take part in isComplete.
        controller.fields.filter { it.identifier !in hiddenIdentifiers }.forEach { field ->
            val value by field.text.collectAsState()
            OutlinedTextField(
                value = value,
                onValueChange = field::onValueChange,
                enabled = enabled,
                label = { Text(field.label) },
                singleLine = true,
                isError = value.isNotEmpty() && !field.isValid(value),
                keyboardOptions = KeyboardOptions(keyboardType = field.keyboardType),
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            )
        }
    }
}

/** The security code typed for the selected saved card. */
class CvcController {
    val text = MutableStateFlow("")

    fun onValueChange(value: String) {
        // The same filter as the form's CVC field, but with no length rule of its own.
        text.value = value.filter(Char::isDigit).take(4)
    }
}

@Composable
fun PaymentMethodWithSelection(
    id: String,
    brand: String,
    last4Digits: String,
    holder: String,
    cvcController: CvcController,
    isSecurityCodeRequired: Boolean,
    isSelected: Boolean,
    isProcessing: Boolean,
    onSelected: () -> Unit,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = isSelected, enabled = !isProcessing, onClick = onSelected),
        elevation = if (isSelected) 4.dp else 1.dp,
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The radio button has no click handler of its own; the whole card handles the
                // click through selectable.
                RadioButton(selected = isSelected, onClick = null)
                Column(modifier = Modifier.padding(start = 8.dp)) {
                    Text("$brand •••• $last4Digits", style = MaterialTheme.typography.subtitle1)
                    Text(holder, style = MaterialTheme.typography.body2)
                }
            }
            // The code field shows only for the selected card that requires one, matching the
            // journey where no CVC shows until such a card is picked.
            if (isSelected && isSecurityCodeRequired) {
                val cvc by cvcController.text.collectAsState()
                OutlinedTextField(
                    value = cvc,
                    onValueChange = cvcController::onValueChange,
                    label = { Text("CVC") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
            }
        }
    }
}
