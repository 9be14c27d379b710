package uniffi.yttrium_wcpay

import java.nio.ByteBuffer

/**
 * Serializes GetPaymentRequestException as a 4-byte variant tag followed by that variant's single
 * string field. read, write and allocationSize must agree on tag numbers and field order, or
 * errors decode as the wrong variant.
 */
public object FfiConverterTypeGetPaymentRequestError : FfiConverterRustBuffer<GetPaymentRequestException> {
    override fun read(buf: ByteBuffer): GetPaymentRequestException {

        // The tag is consumed first, so the string read below starts right after it. Any tag
        // outside 1 to 10, including 0, throws a RuntimeException instead of falling back to a
        // default variant.
        return when(buf.getInt()) {
            // Tags run from 1 to 10 in the order listed here and must match the numbers write
            // emits. Renumbering only one side would silently swap variants.
            1 -> GetPaymentRequestException.OptionNotFound(
                FfiConverterString.read(buf),
                )
            2 -> GetPaymentRequestException.PaymentNotFound(
                FfiConverterString.read(buf),
                )
            3 -> GetPaymentRequestException.InvalidAccount(
                FfiConverterString.read(buf),
                )
            4 -> GetPaymentRequestException.NoConnection(
                FfiConverterString.read(buf),
                )
            5 -> GetPaymentRequestException.RequestTimeout(
                FfiConverterString.read(buf),
                )
            6 -> GetPaymentRequestException.ConnectionFailed(
                FfiConverterString.read(buf),
                )
            7 -> GetPaymentRequestException.RateLimited(
                FfiConverterString.read(buf),
                )
            8 -> GetPaymentRequestException.Http(
                FfiConverterString.read(buf),
                )
            9 -> GetPaymentRequestException.FetchException(
                FfiConverterString.read(buf),
                )
            10 -> GetPaymentRequestException.InternalException(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * Every variant carries exactly one string, so each size is the 4-byte tag plus that string's
     * own size. This must equal what write produces, or the buffer is sized wrong.
     */
    override fun allocationSize(value: GetPaymentRequestException): ULong {
        return when(value) {
            is GetPaymentRequestException.OptionNotFound -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (4UL + FfiConverterString.allocationSize(value.v1))
            )
            is GetPaymentRequestException.PaymentNotFound -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (4UL + FfiConverterString.allocationSize(value.v1))
            )
            is GetPaymentRequestException.InvalidAccount -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (4UL + FfiConverterString.allocationSize(value.v1))
            )
            is GetPaymentRequestException.NoConnection -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (4UL + FfiConverterString.allocationSize(value.v1))
            )
            is GetPaymentRequestException.RequestTimeout -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (4UL + FfiConverterString.allocationSize(value.v1))
            )
            is GetPaymentRequestException.ConnectionFailed -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (4UL + FfiConverterString.allocationSize(value.v1))
            )
            is GetPaymentRequestException.RateLimited -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (4UL + FfiConverterString.allocationSize(value.v1))
            )
            is GetPaymentRequestException.Http -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (4UL + FfiConverterString.allocationSize(value.v1))
            )
            is GetPaymentRequestException.FetchException -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (4UL + FfiConverterString.allocationSize(value.v1))
            )
            is GetPaymentRequestException.InternalException -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (4UL + FfiConverterString.allocationSize(value.v1))
            )
        }
    }

    /**
     * Writes the tag before the message, the order read expects. The buffer must have room for
     * allocationSize(value) bytes.
     */
    override fun write(value: GetPaymentRequestException, buf: ByteBuffer) {
        when(value) {
            is GetPaymentRequestException.OptionNotFound -> {
                // Must stay the same tag that read maps to OptionNotFound.
                buf.putInt(1)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is GetPaymentRequestException.PaymentNotFound -> {
                buf.putInt(2)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is GetPaymentRequestException.InvalidAccount -> {
                buf.putInt(3)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is GetPaymentRequestException.NoConnection -> {
                buf.putInt(4)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is GetPaymentRequestException.RequestTimeout -> {
                buf.putInt(5)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is GetPaymentRequestException.ConnectionFailed -> {
                buf.putInt(6)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is GetPaymentRequestException.RateLimited -> {
                buf.putInt(7)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is GetPaymentRequestException.Http -> {
                buf.putInt(8)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is GetPaymentRequestException.FetchException -> {
                buf.putInt(9)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is GetPaymentRequestException.InternalException -> {
                buf.putInt(10)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
        }
    }

}
