/*
 * Checks KeyPath.parse: an optional m or M root, slash-separated components, and a trailing ', h
 * or H setting bit 0x80000000, so 44' gives 0x8000002C. A bare m gives an empty path, and a plain
 * 2147483648, which would reach that bit, is refused.
 */
package so.keyring.card

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class KeyPathTest {
    @Test
    fun parsesHardenedAndPlainComponents() {
        val expected = intArrayOf(0x8000002C.toInt(), 0x8000003C.toInt(), 0x80000000.toInt(), 0, 0)
        assertArrayEquals(expected, KeyPath.parse("m/44'/60'/0'/0/0"))
        assertArrayEquals(expected, KeyPath.parse("M/44h/60H/0h/0/0"))
        assertArrayEquals(intArrayOf(0x8000002C.toInt(), 1), KeyPath.parse("44'/1"))
        assertArrayEquals(IntArray(0), KeyPath.parse("m"))
    }

    @Test
    fun refusesComponentOutOfRange() {
        assertThrows(IllegalArgumentException::class.java) { KeyPath.parse("m/2147483648") }
    }
}
