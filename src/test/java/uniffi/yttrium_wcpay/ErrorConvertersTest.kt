/*
 * Round-trips every nested variant of the seven error families through its converter, finding the
 * variants by reflection, so a new variant is covered without editing the test. The buffer is
 * sized by allocationSize and must be exactly full after write. It must be exactly empty after
 * read, and the value read must be the same class with the same v1. A second test feeds tags 0 and
 * 99 as a bare 4-byte int and expects every converter to throw.
 */
package uniffi.yttrium_wcpay

import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ErrorConvertersTest {
    private val converters: List<Pair<FfiConverterRustBuffer<out Exception>, Class<out Exception>>> = listOf(
        FfiConverterTypeConfirmPaymentError to ConfirmPaymentException::class.java,
        FfiConverterTypeGetPaymentOptionsError to GetPaymentOptionsException::class.java,
        FfiConverterTypeGetPaymentRequestError to GetPaymentRequestException::class.java,
        FfiConverterTypeGetPaymentStatusError to GetPaymentStatusException::class.java,
        FfiConverterTypePayError to PayException::class.java,
        FfiConverterTypePayJsonError to PayJsonException::class.java,
        FfiConverterTypeSolanaDeriveKeypairFromMnemonicError to SolanaDeriveKeypairFromMnemonicException::class.java,
    )

    @Test
    fun everyVariantTakesItsAllocationSizeAndReadsBackAsItself() {
        for ((converter, type) in converters) {
            // The unchecked cast lets allocationSize and write take an Exception; each converter
            // here only gets variants of its own family.
            @Suppress("UNCHECKED_CAST") val c = converter as FfiConverterRustBuffer<Exception>
            assertTrue(type.declaredClasses.isNotEmpty())
            for (variant in type.declaredClasses) {
                // single() requires exactly one constructor per variant: one String for v1, or
                // none, as for PayException.Timeout.
                val constructor = variant.constructors.single()
                // A non-ASCII message, so that its UTF-8 size differs from its length.
                val value = (if (constructor.parameterCount == 1) constructor.newInstance("${variant.simpleName} é")
                else constructor.newInstance()) as Exception
                val buf = ByteBuffer.allocate(c.allocationSize(value).toInt())
                c.write(value, buf)
                // Nothing left means allocationSize matched the bytes written; a smaller size
                // would already have failed in write with BufferOverflowException.
                assertEquals(variant.name, 0, buf.remaining())
                buf.flip()
                val back = c.read(buf)
                assertEquals(variant, back.javaClass)
                assertEquals(variant.name, v1(value), v1(back))
                // Nothing left means read consumed exactly what write produced.
                assertEquals(variant.name, 0, buf.remaining())
            }
        }
        assertEquals(4UL, FfiConverterTypePayError.allocationSize(PayException.Timeout()))
    }

    @Test
    fun unknownTagThrows() {
        for ((converter, _) in converters) {
            for (tag in intArrayOf(0, 99)) {
                // flip() returns a Buffer, hence the cast; it leaves position 0 and limit 4.
                val buf = ByteBuffer.allocate(4).putInt(tag).flip() as ByteBuffer
                assertThrows(RuntimeException::class.java) { converter.read(buf) }
            }
        }
    }

    /**
     * Reads v1 through its getter getV1; Timeout has none, so both sides give null and compare
     * equal.
     */
    private fun v1(value: Any): Any? = value.javaClass.methods.firstOrNull { it.name == "getV1" }?.invoke(value)
}
