/*
 * Converts PayJsonException values to and from a ByteBuffer layout made of a 4-byte Int tag
 * followed by one string message. read turns the tag into one of 23 variants and then reads the
 * message. write puts the same tag and message. allocationSize reports how many bytes write will
 * use. All three methods share one tag table, 1 = JsonParse through 23 = PollingTimeout, and must
 * stay in step: a changed or added variant needs matching edits in all three, or buffers will be
 * misread or sized wrongly.
 */
package uniffi.yttrium_wcpay

import java.nio.ByteBuffer

/**
 * A stateless singleton with no fields, so one instance serves every conversion; the only state
 * carried between calls is the position of the buffer passed in.
 */
public object FfiConverterTypePayJsonError : FfiConverterRustBuffer<PayJsonException> {
  /**
   * Consumes bytes from the current position of buf: first the 4-byte tag, then the string. This
   * leaves the position just past the message, so a caller can read whatever follows. It returns
   * the exception object and does not throw it.
   */
  override fun read(buf: ByteBuffer): PayJsonException {

            // The tag has to be read before the string. getInt advances the position by 4, which
            // is where FfiConverterString.read then starts reading the message.
            return when(buf.getInt()) {
            // Tags start at 1, not 0. A tag of 0, a negative value or anything above 23 falls to
            // the else branch and raises a RuntimeException, with the message bytes left unread.
            1 -> PayJsonException.JsonParse(
                FfiConverterString.read(buf),
                )
            // Each branch reads exactly one string, because no variant carries any other field. So
            // the layout after the tag is the same for all 23 variants.
            2 -> PayJsonException.JsonSerialize(
                FfiConverterString.read(buf),
                )
            3 -> PayJsonException.MissingAuth(
                FfiConverterString.read(buf),
                )
            4 -> PayJsonException.NoConnection(
                FfiConverterString.read(buf),
                )
            5 -> PayJsonException.RequestTimeout(
                FfiConverterString.read(buf),
                )
            6 -> PayJsonException.ConnectionFailed(
                FfiConverterString.read(buf),
                )
            7 -> PayJsonException.RateLimited(
                FfiConverterString.read(buf),
                )
            8 -> PayJsonException.PaymentNotFound(
                FfiConverterString.read(buf),
                )
            9 -> PayJsonException.PaymentExpired(
                FfiConverterString.read(buf),
                )
            10 -> PayJsonException.InvalidAccount(
                FfiConverterString.read(buf),
                )
            11 -> PayJsonException.OptionNotFound(
                FfiConverterString.read(buf),
                )
            12 -> PayJsonException.Http(
                FfiConverterString.read(buf),
                )
            13 -> PayJsonException.InternalException(
                FfiConverterString.read(buf),
                )
            14 -> PayJsonException.InvalidRequest(
                FfiConverterString.read(buf),
                )
            15 -> PayJsonException.PaymentNotReady(
                FfiConverterString.read(buf),
                )
            16 -> PayJsonException.ComplianceFailed(
                FfiConverterString.read(buf),
                )
            17 -> PayJsonException.FetchException(
                FfiConverterString.read(buf),
                )
            18 -> PayJsonException.InvalidOption(
                FfiConverterString.read(buf),
                )
            19 -> PayJsonException.InvalidSignature(
                FfiConverterString.read(buf),
                )
            20 -> PayJsonException.RouteExpired(
                FfiConverterString.read(buf),
                )
            21 -> PayJsonException.QuoteExpired(
                FfiConverterString.read(buf),
                )
            22 -> PayJsonException.UnsupportedMethod(
                FfiConverterString.read(buf),
                )
            // This is the highest tag in the table; a new variant would need the next number both
            // here and in write.
            23 -> PayJsonException.PollingTimeout(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
  }

  /**
   * Must equal the number of bytes write puts for the same value, so that a buffer sized from it
   * holds the whole encoding. Every variant carries one string, so each branch is 4 bytes of tag
   * plus the size of the string. For example, a JsonParse whose message FfiConverterString sizes
   * at 10 bytes gives 4 + 10 = 14.
   */
  override fun allocationSize(value: PayJsonException): ULong {
            // This when is an expression with no else branch, so the compiler accepts it only if
            // every PayJsonException subtype is listed. A new variant without a branch here fails
            // to build.
            return when(value) {
            is PayJsonException.JsonParse -> (
                // Size of the Int value
                4UL +
                FfiConverterString.allocationSize(value.v1)
            )
            is PayJsonException.JsonSerialize -> (
                // Size of the Int value
                4UL +
                FfiConverterString.allocationSize(value.v1)
            )
            is PayJsonException.MissingAuth -> (
                // Size of the Int value
                4UL +
                FfiConverterString.allocationSize(value.v1)
            )
            is PayJsonException.NoConnection -> (
                // Size of the Int value
                4UL +
                FfiConverterString.allocationSize(value.v1)
            )
            is PayJsonException.RequestTimeout -> (
                // Size of the Int value
                4UL +
                FfiConverterString.allocationSize(value.v1)
            )
            is PayJsonException.ConnectionFailed -> (
                // Size of the Int value
                4UL +
                FfiConverterString.allocationSize(value.v1)
            )
            is PayJsonException.RateLimited -> (
                // Size of the Int value
                4UL +
                FfiConverterString.allocationSize(value.v1)
            )
            is PayJsonException.PaymentNotFound -> (
                // Size of the Int value
                4UL +
                FfiConverterString.allocationSize(value.v1)
            )
            is PayJsonException.PaymentExpired -> (
                // Size of the Int value
                4UL +
                FfiConverterString.allocationSize(value.v1)
            )
            is PayJsonException.InvalidAccount -> (
                // Size of the Int value
                4UL +
                FfiConverterString.allocationSize(value.v1)
            )
            is PayJsonException.OptionNotFound -> (
                // Size of the Int value
                4UL +
                FfiConverterString.allocationSize(value.v1)
            )
            is PayJsonException.Http -> (
                // Size of the Int value
                4UL +
                FfiConverterString.allocationSize(value.v1)
            )
            is PayJsonException.InternalException -> (
                // Size of the Int value
                4UL +
                FfiConverterString.allocationSize(value.v1)
            )
            is PayJsonException.InvalidRequest -> (
                // Size of the Int value
                4UL +
                FfiConverterString.allocationSize(value.v1)
            )
            is PayJsonException.PaymentNotReady -> (
                // Size of the Int value
                4UL +
                FfiConverterString.allocationSize(value.v1)
            )
            is PayJsonException.ComplianceFailed -> (
                // Size of the Int value
                4UL +
                FfiConverterString.allocationSize(value.v1)
            )
            is PayJsonException.FetchException -> (
                // Size of the Int value
                4UL +
                FfiConverterString.allocationSize(value.v1)
            )
            is PayJsonException.InvalidOption -> (
                // Size of the Int value
                4UL +
                FfiConverterString.allocationSize(value.v1)
            )
            is PayJsonException.InvalidSignature -> (
                // Size of the Int value
                4UL +
                FfiConverterString.allocationSize(value.v1)
            )
            is PayJsonException.RouteExpired -> (
                // Size of the Int value
                4UL +
                FfiConverterString.allocationSize(value.v1)
            )
            is PayJsonException.QuoteExpired -> (
                // Size of the Int value
                4UL +
                FfiConverterString.allocationSize(value.v1)
            )
            is PayJsonException.UnsupportedMethod -> (
                // Size of the Int value
                4UL +
                FfiConverterString.allocationSize(value.v1)
            )
            is PayJsonException.PollingTimeout -> (
                // Size of the Int value
                4UL +
                FfiConverterString.allocationSize(value.v1)
            )
        }
  }

  /**
   * Appends the tag and then the message at the current position of buf. It does not check the
   * remaining capacity, so buf needs at least allocationSize(value) bytes left, or putInt throws
   * BufferOverflowException.
   */
  override fun write(value: PayJsonException, buf: ByteBuffer) {
            // Each branch must write the number that read maps back to the same variant; for
            // example, JsonParse writes 1 and read turns 1 back into JsonParse.
            when(value) {
            is PayJsonException.JsonParse -> {
                // The tag goes before the message, in the same order read consumes them.
                buf.putInt(1)
                // v1 is the single message field of the variant, the same field that
                // allocationSize measures.
                FfiConverterString.write(value.v1, buf)
                // Unit only ends the block with a Unit value, since the result of this when is not
                // used.
                Unit
            }
            is PayJsonException.JsonSerialize -> {
                buf.putInt(2)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is PayJsonException.MissingAuth -> {
                buf.putInt(3)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is PayJsonException.NoConnection -> {
                buf.putInt(4)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is PayJsonException.RequestTimeout -> {
                buf.putInt(5)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is PayJsonException.ConnectionFailed -> {
                buf.putInt(6)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is PayJsonException.RateLimited -> {
                buf.putInt(7)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is PayJsonException.PaymentNotFound -> {
                buf.putInt(8)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is PayJsonException.PaymentExpired -> {
                buf.putInt(9)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is PayJsonException.InvalidAccount -> {
                buf.putInt(10)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is PayJsonException.OptionNotFound -> {
                buf.putInt(11)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is PayJsonException.Http -> {
                buf.putInt(12)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is PayJsonException.InternalException -> {
                buf.putInt(13)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is PayJsonException.InvalidRequest -> {
                buf.putInt(14)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is PayJsonException.PaymentNotReady -> {
                buf.putInt(15)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is PayJsonException.ComplianceFailed -> {
                buf.putInt(16)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is PayJsonException.FetchException -> {
                buf.putInt(17)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is PayJsonException.InvalidOption -> {
                buf.putInt(18)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is PayJsonException.InvalidSignature -> {
                buf.putInt(19)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is PayJsonException.RouteExpired -> {
                buf.putInt(20)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is PayJsonException.QuoteExpired -> {
                buf.putInt(21)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is PayJsonException.UnsupportedMethod -> {
                buf.putInt(22)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is PayJsonException.PollingTimeout -> {
                // Tag 23 matches the PollingTimeout branch in read.
                buf.putInt(23)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
        }
  }
}
