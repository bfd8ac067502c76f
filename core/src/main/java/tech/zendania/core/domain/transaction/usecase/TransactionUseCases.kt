/*
 * Starts a transaction and session on the service and reads back its status. The nullable status
 * string is wrapped so callers test it through hasStatus and isSucceeded instead of comparing
 * strings.
 */
package tech.zendania.core.domain.transaction.usecase

import tech.zendania.core.domain.PaymentService

class CreateTransaction(private val service: PaymentService) {
    suspend operator fun invoke(amount: Double, tax: Double): String =
        service.createTransaction(amount, tax)
}

class GetSessionId(private val service: PaymentService) {
    suspend operator fun invoke(): String = service.createSession()
}

/** The transaction's status as the service reports it; null until a payment was made. */
data class TransactionStatus(val status: String?)

const val STATUS_SUCCEEDED = "succeeded"

fun TransactionStatus.hasStatus(): Boolean = status != null

/**
 * An exact, case-sensitive match, so any other status, or null, gives false.
 */
val TransactionStatus.isSucceeded: Boolean
    get() = status == STATUS_SUCCEEDED

class GetTransactionStatus(private val service: PaymentService) {
    suspend operator fun invoke(): TransactionStatus = TransactionStatus(service.transactionStatus())
}
