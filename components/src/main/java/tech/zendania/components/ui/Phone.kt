/*
 * Collects a phone number and works out its country with libphonenumber. Typed text lives in the
 * controller's state flow, and the country is recomputed from that text on every read. It prefers
 * the region of a leading international prefix and otherwise falls back to the country fixed at
 * creation. Validity, the E.164 form and the field's leading label all parse against that derived
 * country, so they change as soon as a prefix is typed or removed.
 */
package tech.zendania.components.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

private val phoneNumberUtil: PhoneNumberUtil = PhoneNumberUtil.getInstance()

/** The country of a number's international prefix, such as "DE" for "+49…". */
class PhoneNumberFormatter private constructor(val countryCode: String) {
    companion object {
        /**
         * Parsing with region "ZZ" succeeds only for numbers written with a leading "+", so input
         * without a prefix gives null. An unknown calling code maps to "ZZ" and is rejected too.
         * For example, "+4915123456789" has calling code 49 and yields "DE".
         */
        fun forPrefix(phoneNumber: String): PhoneNumberFormatter? =
            parse(phoneNumber, null)
                ?.let { phoneNumberUtil.getRegionCodeForCountryCode(it.countryCode) }
                ?.takeIf { it != "ZZ" }
                ?.let(::PhoneNumberFormatter)
    }
}

/**
 * Any parse failure becomes null, so callers treat unparseable input as no number. A null country
 * is passed as "ZZ", which accepts only numbers with an international prefix.
 */
private fun parse(phoneNumber: String, countryCode: String?): Phonenumber.PhoneNumber? = try {
    phoneNumberUtil.parse(phoneNumber, countryCode ?: "ZZ")
} catch (e: NumberParseException) {
    null
}

/**
 * The phone number field: what the shopper typed, in the country of its "+" prefix or else the
 * chosen one.
 */
class PhoneNumberController private constructor(initialPhone: String, private val initialCountryCode: String) {
    val text = MutableStateFlow(initialPhone)

    /**
     * Derived on each read rather than stored: typing "+44…" switches it to "GB", and deleting the
     * prefix returns it to initialCountryCode.
     */
    val countryCode: String
        get() = PhoneNumberFormatter.forPrefix(text.value)?.countryCode ?: initialCountryCode

    /**
     * Each text change is validated again, and isValid reads countryCode, so validity follows
     * whatever prefix is typed.
     */
    val formFieldValue: Flow<FormFieldEntry> = text.map { FormFieldEntry(it, isValid(it)) }

    fun isComplete(): Flow<Boolean> = formFieldValue.map { it.isComplete }

    fun onValueChange(value: String) {
        // Only digits and the characters "+ ()-" are kept, so "+49 (151) 123-45" passes unchanged
        // while "abc+49" becomes "+49".
        text.value = value.filter { it.isDigit() || it in "+ ()-" }
    }

    /** [phoneNumber] in E.164, such as "+4915123456789"; as typed when it can't be parsed. */
    fun getE164PhoneNumber(phoneNumber: String): String =
        parse(phoneNumber, countryCode)
            ?.let { phoneNumberUtil.format(it, PhoneNumberUtil.PhoneNumberFormat.E164) }
            ?: phoneNumber

    /**
     * True only when parsing succeeds and libphonenumber judges the number valid. A null parse
     * compares unequal to true, so it gives false.
     */
    private fun isValid(phoneNumber: String) =
        parse(phoneNumber, countryCode)?.let(phoneNumberUtil::isValidNumber) == true

    companion object {
        /**
         * The country falls back in order: the one given, then the region of the initial text's
         * prefix, then "US". For example, ("+33612345678", null) yields "FR".
         */
        fun createPhoneNumberController(initialPhone: String, initialCountryCode: String?) =
            PhoneNumberController(
                initialPhone,
                initialCountryCode ?: PhoneNumberFormatter.forPrefix(initialPhone)?.countryCode ?: "US",
            )
    }
}

@Composable
fun PhoneNumberCollectionSection(
    enabled: Boolean,
    controller: PhoneNumberController,
    title: String,
    onDone: () -> Unit,
) {
    // Reading the text here recomposes the section on every change. That also refreshes the
    // leading label, because countryCode is derived from the text.
    val text by controller.text.collectAsState()
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        // The leading label shows the region and its calling code, such as "DE +49".
        OutlinedTextField(
            value = text,
            onValueChange = controller::onValueChange,
            enabled = enabled,
            label = { Text(title) },
            leadingIcon = {
                Text(controller.countryCode + " +" + phoneNumberUtil.getCountryCodeForRegion(controller.countryCode))
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onDone() }),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
