/*
 * Checks Crypto.cmac against a fixed key, message and tag, and checks the padding pair. pad
 * appends 0x80 and then zeros to the next 16-byte boundary, so 5 bytes become 16 and a full 16
 * become 32. unpad restores the input and refuses data whose last nonzero byte is not 0x80, all
 * zeros included.
 */
package so.keyring.client

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CryptoTest {
    /** RFC 4493, example 2. */
    @Test
    fun cmacMatchesRfc4493() {
        val mac = Crypto.cmac(hex("2b7e151628aed2a6abf7158809cf4f3c"), hex("6bc1bee22e409f96e93d7e117393172a"))
        assertArrayEquals(hex("070a16b46b4d4144f79bdd9dd04a287c"), mac)
    }

    @Test
    fun padAndUnpad() {
        val five = byteArrayOf(1, 2, 3, 4, 5)
        val padded = Crypto.pad(five)
        assertEquals(16, padded.size)
        assertEquals(0x80.toByte(), padded[5])
        assertArrayEquals(five, Crypto.unpad(padded))
        assertEquals(32, Crypto.pad(ByteArray(16)).size)
        assertArrayEquals(ByteArray(16), Crypto.unpad(Crypto.pad(ByteArray(16))))
    }

    @Test
    fun unpadRefusesBadPadding() {
        assertThrows(IllegalArgumentException::class.java) { Crypto.unpad(ByteArray(16)) }
        assertThrows(IllegalArgumentException::class.java) { Crypto.unpad(ByteArray(16).also { it[15] = 1 }) }
    }
}
