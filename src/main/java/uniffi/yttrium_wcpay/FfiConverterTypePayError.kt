package uniffi.yttrium_wcpay

import java.nio.ByteBuffer

/**
 * Unlike the other error converters, one variant, Timeout, carries no field, so its encoding is
 * the tag alone. RequestTimeout (2) and Timeout (7) are distinct variants with distinct tags.
 */
public object FfiConverterTypePayError : FfiConverterRustBuffer<PayException> {
    override fun read(buf: ByteBuffer): PayException {

        // Valid tags are 1 to 7. Any other value throws a RuntimeException.
        return when(buf.getInt()) {
            1 -> PayException.NoConnection(
                FfiConverterString.read(buf),
                )
            2 -> PayException.RequestTimeout(
                FfiConverterString.read(buf),
                )
            3 -> PayException.ConnectionFailed(
                FfiConverterString.read(buf),
                )
            4 -> PayException.RateLimited(
                FfiConverterString.read(buf),
                )
            5 -> PayException.Http(
                FfiConverterString.read(buf),
                )
            6 -> PayException.Api(
                FfiConverterString.read(buf),
                )
            // Nothing is read after tag 7. Reading a string here would consume bytes belonging to
            // whatever follows in the buffer.
            7 -> PayException.Timeout()
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * Timeout needs only its 4-byte tag, so it totals 4 bytes. The other variants add their
     * string's size on top of the tag.
     */
    override fun allocationSize(value: PayException): ULong {
        return when(value) {
            is PayException.NoConnection -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (4UL + FfiConverterString.allocationSize(value.v1))
            )
            is PayException.RequestTimeout -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (4UL + FfiConverterString.allocationSize(value.v1))
            )
            is PayException.ConnectionFailed -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (4UL + FfiConverterString.allocationSize(value.v1))
            )
            is PayException.RateLimited -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (4UL + FfiConverterString.allocationSize(value.v1))
            )
            is PayException.Http -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (4UL + FfiConverterString.allocationSize(value.v1))
            )
            is PayException.Api -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (4UL + FfiConverterString.allocationSize(value.v1))
            )
            is PayException.Timeout -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (4UL)
            )
        }
    }

    override fun write(value: PayException, buf: ByteBuffer) {
        when(value) {
            is PayException.NoConnection -> {
                buf.putInt(1)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is PayException.RequestTimeout -> {
                buf.putInt(2)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is PayException.ConnectionFailed -> {
                buf.putInt(3)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is PayException.RateLimited -> {
                buf.putInt(4)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is PayException.Http -> {
                buf.putInt(5)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is PayException.Api -> {
                buf.putInt(6)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is PayException.Timeout -> {
                // No string is written for Timeout. This keeps the output at the 4 bytes
                // allocationSize reported and matches read, which expects nothing after tag 7.
                buf.putInt(7)
                Unit
            }
        }
    }

}
