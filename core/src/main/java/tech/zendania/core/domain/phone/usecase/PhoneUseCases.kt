/*
 * Phone-number use cases over the on-device repository and the service. Sending a code depends on
 * a number having been saved first.
 */
package tech.zendania.core.domain.phone.usecase

import tech.zendania.core.domain.PaymentService
import tech.zendania.core.domain.phone.PhoneNumberRepository

class SavePhoneNumber(private val repository: PhoneNumberRepository) {
    operator fun invoke(phoneNumber: String, countryCode: String?) =
        repository.savePhoneNumber(phoneNumber, countryCode)
}

class GetPhoneNumber(private val repository: PhoneNumberRepository) {
    operator fun invoke(): String? = repository.getPhoneNumber()
}

/** Sends the SMS code to the saved phone number. */
class SendOtp(private val service: PaymentService, private val repository: PhoneNumberRepository) {
    /**
     * With no saved number, error throws IllegalStateException before the service is called.
     */
    suspend operator fun invoke() =
        service.sendOtp(repository.getPhoneNumber() ?: error("No phone number to send the code to"))
}
