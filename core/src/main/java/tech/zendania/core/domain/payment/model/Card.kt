/*
 * A saved card as the service lists it, keeping only its last four digits.
 */
package tech.zendania.core.domain.payment.model

data class Card(
    val id: String,
    val paymentBrand: String,
    val last4Digits: String,
    val holder: String,
    val isSecurityCodeRequired: Boolean,
)
