/*
 * Encodes and decodes SolanaDeriveKeypairFromMnemonicException with the same layout as
 * FfiConverterTypePayJsonError: a 4-byte tag, 1 for DerivationPath or 2 for Derive, followed by
 * the string message of that variant.
 */
package uniffi.yttrium_wcpay

import java.nio.ByteBuffer

public object FfiConverterTypeSolanaDeriveKeypairFromMnemonicError : FfiConverterRustBuffer<SolanaDeriveKeypairFromMnemonicException> {
  override fun read(buf: ByteBuffer): SolanaDeriveKeypairFromMnemonicException {

            // Any tag other than 1 or 2 throws a RuntimeException before the message is read.
            return when(buf.getInt()) {
            1 -> SolanaDeriveKeypairFromMnemonicException.DerivationPath(
                FfiConverterString.read(buf),
                )
            2 -> SolanaDeriveKeypairFromMnemonicException.Derive(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
  }

  /**
   * Each case is 4 tag bytes plus the message size, matching what write puts.
   */
  override fun allocationSize(value: SolanaDeriveKeypairFromMnemonicException): ULong {
            return when(value) {
            is SolanaDeriveKeypairFromMnemonicException.DerivationPath -> (
                // Size of the Int value
                4UL +
                FfiConverterString.allocationSize(value.v1)
            )
            is SolanaDeriveKeypairFromMnemonicException.Derive -> (
                // Size of the Int value
                4UL +
                FfiConverterString.allocationSize(value.v1)
            )
        }
  }

  override fun write(value: SolanaDeriveKeypairFromMnemonicException, buf: ByteBuffer) {
            when(value) {
            is SolanaDeriveKeypairFromMnemonicException.DerivationPath -> {
                // This uses the same numbering as read; swapping 1 and 2 here would make a
                // DerivationPath error read back as Derive.
                buf.putInt(1)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is SolanaDeriveKeypairFromMnemonicException.Derive -> {
                buf.putInt(2)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
        }
  }
}
