package uniffi.yttrium_wcpay

import java.nio.ByteBuffer

/**
 * Maps ConfirmPaymentException to and from its buffer form: a 4-byte variant tag, then the
 * variant's single string field v1. These tag numbers belong to this type alone. They must match
 * what the other side of the buffer writes and reads, so renumbering or reordering variants here
 * alone breaks decoding.
 */
public object FfiConverterTypeConfirmPaymentError: FfiConverterRustBuffer<ConfirmPaymentException> {
    override fun read(buf: ByteBuffer): ConfirmPaymentException {
        // Tags start at 1, not 0. The tag is read before a branch is chosen, so when an unknown
        // value throws, the buffer has already moved 4 bytes past where this error began.
        return when(buf.getInt()) {
            1 -> ConfirmPaymentException.PaymentNotFound(FfiConverterString.read(buf))
            2 -> ConfirmPaymentException.PaymentExpired(FfiConverterString.read(buf))
            3 -> ConfirmPaymentException.InvalidOption(FfiConverterString.read(buf))
            4 -> ConfirmPaymentException.InvalidSignature(FfiConverterString.read(buf))
            5 -> ConfirmPaymentException.RouteExpired(FfiConverterString.read(buf))
            6 -> ConfirmPaymentException.QuoteExpired(FfiConverterString.read(buf))
            7 -> ConfirmPaymentException.NoConnection(FfiConverterString.read(buf))
            8 -> ConfirmPaymentException.RequestTimeout(FfiConverterString.read(buf))
            9 -> ConfirmPaymentException.ConnectionFailed(FfiConverterString.read(buf))
            10 -> ConfirmPaymentException.RateLimited(FfiConverterString.read(buf))
            11 -> ConfirmPaymentException.Http(FfiConverterString.read(buf))
            12 -> ConfirmPaymentException.InternalException(FfiConverterString.read(buf))
            13 -> ConfirmPaymentException.UnsupportedMethod(FfiConverterString.read(buf))
            14 -> ConfirmPaymentException.PollingTimeout(FfiConverterString.read(buf))
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * Must return exactly the number of bytes that write puts into the buffer for the same value.
     * A smaller figure lets write run past the space expected, and a larger one leaves unused
     * bytes. Every variant here costs 4 plus the string's size, e.g. 4 + n when the string needs n
     * bytes.
     */
    override fun allocationSize(value: ConfirmPaymentException): ULong {
        // There is no else branch, so a new subclass without a case here fails to compile. That
        // keeps the size list in step with the variants.
        return when(value) {
            is ConfirmPaymentException.PaymentNotFound -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                )
            }
            is ConfirmPaymentException.PaymentExpired -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                )
            }
            is ConfirmPaymentException.InvalidOption -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                )
            }
            is ConfirmPaymentException.InvalidSignature -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                )
            }
            is ConfirmPaymentException.RouteExpired -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                )
            }
            is ConfirmPaymentException.QuoteExpired -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                )
            }
            is ConfirmPaymentException.NoConnection -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                )
            }
            is ConfirmPaymentException.RequestTimeout -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                )
            }
            is ConfirmPaymentException.ConnectionFailed -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                )
            }
            is ConfirmPaymentException.RateLimited -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                )
            }
            is ConfirmPaymentException.Http -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                )
            }
            is ConfirmPaymentException.InternalException -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                )
            }
            is ConfirmPaymentException.UnsupportedMethod -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                )
            }
            is ConfirmPaymentException.PollingTimeout -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                )
            }
        }
    }

    /**
     * Writes the tag first, then the string, in the order read expects. Each tag must equal the
     * one read maps back to the same variant, e.g. PaymentNotFound is 1 in both.
     */
    override fun write(value: ConfirmPaymentException, buf: ByteBuffer) {
        when(value) {
            is ConfirmPaymentException.PaymentNotFound -> {
                buf.putInt(1)
                FfiConverterString.write(value.v1, buf)
                // Ending with Unit gives every branch of the when the same result type.
                Unit
            }
            is ConfirmPaymentException.PaymentExpired -> {
                buf.putInt(2)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is ConfirmPaymentException.InvalidOption -> {
                buf.putInt(3)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is ConfirmPaymentException.InvalidSignature -> {
                buf.putInt(4)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is ConfirmPaymentException.RouteExpired -> {
                buf.putInt(5)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is ConfirmPaymentException.QuoteExpired -> {
                buf.putInt(6)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is ConfirmPaymentException.NoConnection -> {
                buf.putInt(7)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is ConfirmPaymentException.RequestTimeout -> {
                buf.putInt(8)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is ConfirmPaymentException.ConnectionFailed -> {
                buf.putInt(9)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is ConfirmPaymentException.RateLimited -> {
                buf.putInt(10)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is ConfirmPaymentException.Http -> {
                buf.putInt(11)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is ConfirmPaymentException.InternalException -> {
                buf.putInt(12)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is ConfirmPaymentException.UnsupportedMethod -> {
                buf.putInt(13)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is ConfirmPaymentException.PollingTimeout -> {
                // PollingTimeout takes 14, the highest tag. A new variant would need an unused
                // number added to both read and write.
                buf.putInt(14)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
        }
    }

}
