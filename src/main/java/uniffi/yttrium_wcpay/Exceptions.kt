/*
 * Declares seven sealed error families, each a closed set of nested variants. Every variant but
 * PayException.Timeout takes one string and passes it on as the exception message. Timeout has no
 * field and a fixed message. Names such as NoConnection or Http repeat across families, but each
 * is a separate class, so a catch or a when must name the family it means.
 */
package uniffi.yttrium_wcpay

/*
 * The errors of the Pay bindings. Each variant carries its message as v1, which the converters
 * read and write.
 */

sealed class ConfirmPaymentException(message: String) : Exception(message) {
    class PaymentNotFound(val v1: String) : ConfirmPaymentException(v1)
    class PaymentExpired(val v1: String) : ConfirmPaymentException(v1)
    class InvalidOption(val v1: String) : ConfirmPaymentException(v1)
    class InvalidSignature(val v1: String) : ConfirmPaymentException(v1)
    class RouteExpired(val v1: String) : ConfirmPaymentException(v1)
    class QuoteExpired(val v1: String) : ConfirmPaymentException(v1)
    class NoConnection(val v1: String) : ConfirmPaymentException(v1)
    class RequestTimeout(val v1: String) : ConfirmPaymentException(v1)
    class ConnectionFailed(val v1: String) : ConfirmPaymentException(v1)
    class RateLimited(val v1: String) : ConfirmPaymentException(v1)
    class Http(val v1: String) : ConfirmPaymentException(v1)
    class InternalException(val v1: String) : ConfirmPaymentException(v1)
    class UnsupportedMethod(val v1: String) : ConfirmPaymentException(v1)
    class PollingTimeout(val v1: String) : ConfirmPaymentException(v1)
}

/**
 * Shares many names with ConfirmPaymentException, yet GetPaymentOptionsException.PaymentExpired
 * and ConfirmPaymentException.PaymentExpired are unrelated types.
 */
sealed class GetPaymentOptionsException(message: String) : Exception(message) {
    class PaymentExpired(val v1: String) : GetPaymentOptionsException(v1)
    class PaymentNotFound(val v1: String) : GetPaymentOptionsException(v1)
    class InvalidRequest(val v1: String) : GetPaymentOptionsException(v1)
    class OptionNotFound(val v1: String) : GetPaymentOptionsException(v1)
    class PaymentNotReady(val v1: String) : GetPaymentOptionsException(v1)
    class InvalidAccount(val v1: String) : GetPaymentOptionsException(v1)
    class ComplianceFailed(val v1: String) : GetPaymentOptionsException(v1)
    class NoConnection(val v1: String) : GetPaymentOptionsException(v1)
    class RequestTimeout(val v1: String) : GetPaymentOptionsException(v1)
    class ConnectionFailed(val v1: String) : GetPaymentOptionsException(v1)
    class RateLimited(val v1: String) : GetPaymentOptionsException(v1)
    class Http(val v1: String) : GetPaymentOptionsException(v1)
    class InternalException(val v1: String) : GetPaymentOptionsException(v1)
}

sealed class GetPaymentRequestException(message: String) : Exception(message) {
    class OptionNotFound(val v1: String) : GetPaymentRequestException(v1)
    class PaymentNotFound(val v1: String) : GetPaymentRequestException(v1)
    class InvalidAccount(val v1: String) : GetPaymentRequestException(v1)
    class NoConnection(val v1: String) : GetPaymentRequestException(v1)
    class RequestTimeout(val v1: String) : GetPaymentRequestException(v1)
    class ConnectionFailed(val v1: String) : GetPaymentRequestException(v1)
    class RateLimited(val v1: String) : GetPaymentRequestException(v1)
    class Http(val v1: String) : GetPaymentRequestException(v1)
    class FetchException(val v1: String) : GetPaymentRequestException(v1)
    class InternalException(val v1: String) : GetPaymentRequestException(v1)
}

sealed class GetPaymentStatusException(message: String) : Exception(message) {
    class PaymentNotFound(val v1: String) : GetPaymentStatusException(v1)
    class NoConnection(val v1: String) : GetPaymentStatusException(v1)
    class RequestTimeout(val v1: String) : GetPaymentStatusException(v1)
    class ConnectionFailed(val v1: String) : GetPaymentStatusException(v1)
    class RateLimited(val v1: String) : GetPaymentStatusException(v1)
    class Http(val v1: String) : GetPaymentStatusException(v1)
}

/**
 * Api and Timeout appear in no other family here.
 */
sealed class PayException(message: String) : Exception(message) {
    class NoConnection(val v1: String) : PayException(v1)
    class RequestTimeout(val v1: String) : PayException(v1)
    class ConnectionFailed(val v1: String) : PayException(v1)
    class RateLimited(val v1: String) : PayException(v1)
    class Http(val v1: String) : PayException(v1)
    class Api(val v1: String) : PayException(v1)
    /**
     * The only variant without a field. ErrorConvertersTest expects it to encode in 4 bytes, the
     * size of the bare int tag that its unknownTagThrows case writes, so the fixed message is not
     * carried and comes back from the constructor.
     */
    class Timeout : PayException("timeout")
}

/**
 * The widest family, with 23 variants. Its names include every name of the ConfirmPayment,
 * GetPaymentOptions, GetPaymentRequest and GetPaymentStatus families. It also has all of
 * PayException's names but Api and Timeout. JsonParse, JsonSerialize and MissingAuth are found
 * only here.
 */
sealed class PayJsonException(message: String) : Exception(message) {
    class JsonParse(val v1: String) : PayJsonException(v1)
    class JsonSerialize(val v1: String) : PayJsonException(v1)
    class MissingAuth(val v1: String) : PayJsonException(v1)
    class NoConnection(val v1: String) : PayJsonException(v1)
    class RequestTimeout(val v1: String) : PayJsonException(v1)
    class ConnectionFailed(val v1: String) : PayJsonException(v1)
    class RateLimited(val v1: String) : PayJsonException(v1)
    class PaymentNotFound(val v1: String) : PayJsonException(v1)
    class PaymentExpired(val v1: String) : PayJsonException(v1)
    class InvalidAccount(val v1: String) : PayJsonException(v1)
    class OptionNotFound(val v1: String) : PayJsonException(v1)
    class Http(val v1: String) : PayJsonException(v1)
    class InternalException(val v1: String) : PayJsonException(v1)
    class InvalidRequest(val v1: String) : PayJsonException(v1)
    class PaymentNotReady(val v1: String) : PayJsonException(v1)
    class ComplianceFailed(val v1: String) : PayJsonException(v1)
    class FetchException(val v1: String) : PayJsonException(v1)
    class InvalidOption(val v1: String) : PayJsonException(v1)
    class InvalidSignature(val v1: String) : PayJsonException(v1)
    class RouteExpired(val v1: String) : PayJsonException(v1)
    class QuoteExpired(val v1: String) : PayJsonException(v1)
    class UnsupportedMethod(val v1: String) : PayJsonException(v1)
    class PollingTimeout(val v1: String) : PayJsonException(v1)
}

/**
 * Two variants, each with the same one-string shape as the payment errors, and round-tripped by
 * the same test.
 */
sealed class SolanaDeriveKeypairFromMnemonicException(message: String) : Exception(message) {
    class DerivationPath(val v1: String) : SolanaDeriveKeypairFromMnemonicException(v1)
    class Derive(val v1: String) : SolanaDeriveKeypairFromMnemonicException(v1)
}
