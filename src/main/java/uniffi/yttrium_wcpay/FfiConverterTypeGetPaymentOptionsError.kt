package uniffi.yttrium_wcpay

import java.nio.ByteBuffer

/**
 * Uses the same layout as the ConfirmPaymentException converter: a 4-byte tag, then the string v1.
 * The numbering is separate, so shared names differ. Here PaymentExpired is 1 and PaymentNotFound
 * is 2, the reverse of ConfirmPaymentException. Copying a tag from that converter gives the wrong
 * variant.
 */
public object FfiConverterTypeGetPaymentOptionsError: FfiConverterRustBuffer<GetPaymentOptionsException> {
    override fun read(buf: ByteBuffer): GetPaymentOptionsException {
        // Tags run from 1 through 13. Any other value, including 0 or a negative, throws after the
        // 4 tag bytes have already been consumed.
        return when(buf.getInt()) {
            1 -> GetPaymentOptionsException.PaymentExpired(FfiConverterString.read(buf))
            2 -> GetPaymentOptionsException.PaymentNotFound(FfiConverterString.read(buf))
            3 -> GetPaymentOptionsException.InvalidRequest(FfiConverterString.read(buf))
            4 -> GetPaymentOptionsException.OptionNotFound(FfiConverterString.read(buf))
            5 -> GetPaymentOptionsException.PaymentNotReady(FfiConverterString.read(buf))
            6 -> GetPaymentOptionsException.InvalidAccount(FfiConverterString.read(buf))
            7 -> GetPaymentOptionsException.ComplianceFailed(FfiConverterString.read(buf))
            8 -> GetPaymentOptionsException.NoConnection(FfiConverterString.read(buf))
            9 -> GetPaymentOptionsException.RequestTimeout(FfiConverterString.read(buf))
            10 -> GetPaymentOptionsException.ConnectionFailed(FfiConverterString.read(buf))
            11 -> GetPaymentOptionsException.RateLimited(FfiConverterString.read(buf))
            12 -> GetPaymentOptionsException.Http(FfiConverterString.read(buf))
            13 -> GetPaymentOptionsException.InternalException(FfiConverterString.read(buf))
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * Must equal the byte count that write produces for the same value. A smaller figure lets
     * write run past the space expected, and a larger one leaves unused bytes. Each variant is 4
     * plus the string's size, e.g. 4 + n for a string that needs n bytes.
     */
    override fun allocationSize(value: GetPaymentOptionsException): ULong {
        // There is no else branch, so adding a subclass without a case here fails to compile.
        return when(value) {
            is GetPaymentOptionsException.PaymentExpired -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                )
            }
            is GetPaymentOptionsException.PaymentNotFound -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                )
            }
            is GetPaymentOptionsException.InvalidRequest -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                )
            }
            is GetPaymentOptionsException.OptionNotFound -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                )
            }
            is GetPaymentOptionsException.PaymentNotReady -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                )
            }
            is GetPaymentOptionsException.InvalidAccount -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                )
            }
            is GetPaymentOptionsException.ComplianceFailed -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                )
            }
            is GetPaymentOptionsException.NoConnection -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                )
            }
            is GetPaymentOptionsException.RequestTimeout -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                )
            }
            is GetPaymentOptionsException.ConnectionFailed -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                )
            }
            is GetPaymentOptionsException.RateLimited -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                )
            }
            is GetPaymentOptionsException.Http -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                )
            }
            is GetPaymentOptionsException.InternalException -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                )
            }
        }
    }

    /**
     * Writes the tag before the string, matching read's order. Each number must match read's
     * mapping for the same variant.
     */
    override fun write(value: GetPaymentOptionsException, buf: ByteBuffer) {
        when(value) {
            is GetPaymentOptionsException.PaymentExpired -> {
                buf.putInt(1)
                FfiConverterString.write(value.v1, buf)
                // Ending with Unit gives every branch of the when the same result type.
                Unit
            }
            is GetPaymentOptionsException.PaymentNotFound -> {
                buf.putInt(2)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is GetPaymentOptionsException.InvalidRequest -> {
                buf.putInt(3)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is GetPaymentOptionsException.OptionNotFound -> {
                buf.putInt(4)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is GetPaymentOptionsException.PaymentNotReady -> {
                buf.putInt(5)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is GetPaymentOptionsException.InvalidAccount -> {
                buf.putInt(6)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is GetPaymentOptionsException.ComplianceFailed -> {
                buf.putInt(7)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is GetPaymentOptionsException.NoConnection -> {
                buf.putInt(8)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is GetPaymentOptionsException.RequestTimeout -> {
                buf.putInt(9)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is GetPaymentOptionsException.ConnectionFailed -> {
                buf.putInt(10)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is GetPaymentOptionsException.RateLimited -> {
                buf.putInt(11)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is GetPaymentOptionsException.Http -> {
                buf.putInt(12)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is GetPaymentOptionsException.InternalException -> {
                // InternalException is 13 here but 12 in ConfirmPaymentException. Only the numbers
                // within this converter have to agree with each other.
                buf.putInt(13)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
        }
    }

}
