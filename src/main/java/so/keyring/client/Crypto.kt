package so.keyring.client

import org.bouncycastle.crypto.MultiBlockCipher
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.macs.CMac
import org.bouncycastle.crypto.modes.CBCBlockCipher
import org.bouncycastle.crypto.modes.CBCModeCipher
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV

/**
 * Low-level cryptographic primitives, built on Bouncy Castle: SHA-256, the
 * X9.63 KDF, AES-CMAC and AES-CBC.
 */
object Crypto {

    fun sha256(input: ByteArray): ByteArray {
        val d = SHA256Digest()
        d.update(input, 0, input.size)
        val out = ByteArray(32)
        d.doFinal(out, 0)
        return out
    }

    /**
     * ANSI X9.63 KDF with SHA-256. Derives [outLen] bytes from the shared
     * secret `z` and `sharedInfo`.
     */
    fun kdfX963(z: ByteArray, sharedInfo: ByteArray, outLen: Int): ByteArray {
        // The counter is sent as 4 big-endian bytes starting at 1, but only the low byte is set.
        // Each round adds one 32-byte SHA-256 block. For example, outLen 48 takes two rounds,
        // giving 64 bytes cut to 48. outLen 0 returns an empty array.
        val out = ArrayList<Byte>()
        var counter = 1
        while (out.size < outLen) {
            val d = SHA256Digest()
            d.update(z, 0, z.size)
            d.update(byteArrayOf(0, 0, 0, counter.toByte()), 0, 4)
            d.update(sharedInfo, 0, sharedInfo.size)
            val h = ByteArray(32)
            d.doFinal(h, 0)
            h.forEach { out.add(it) }
            counter++
        }
        return out.toByteArray().copyOfRange(0, outLen)
    }

    /** AES-CMAC over [data]. */
    fun cmac(key: ByteArray, data: ByteArray): ByteArray {
        // Returns the full 16-byte AES tag. The key must be 16, 24 or 32 bytes.
        val mac = CMac(AESEngine.newInstance())
        mac.init(KeyParameter(key))
        mac.update(data, 0, data.size)
        val out = ByteArray(16)
        mac.doFinal(out, 0)
        return out
    }

    /** AES ECB encrypt of a single 16-byte block. */
    fun aesEcbBlock(key: ByteArray, block: ByteArray): ByteArray {
        val engine: MultiBlockCipher = AESEngine.newInstance()
        engine.init(true, KeyParameter(key))
        val out = ByteArray(16)
        engine.processBlock(block, 0, out, 0)
        return out
    }

    /** AES CBC. [encrypt] true to encrypt, false to decrypt; [data] must be block-aligned. */
    fun aesCbc(encrypt: Boolean, key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray {
        // No padding is added here, so data must be a multiple of 16 bytes. Output has the same
        // length as the input.
        val cbc: CBCModeCipher = CBCBlockCipher.newInstance(AESEngine.newInstance())
        cbc.init(encrypt, ParametersWithIV(KeyParameter(key), iv))
        val out = ByteArray(data.size)
        var off = 0
        while (off < data.size) {
            cbc.processBlock(data, off, out, off)
            off += 16
        }
        return out
    }

    /** ISO/IEC 9797-1 M2 padding to a 16-byte boundary. */
    fun pad(data: ByteArray): ByteArray {
        // Always adds at least one byte: 0x80 and then zeros. For example, 5 bytes become 16, and
        // 16 bytes become 32.
        val padded = ByteArray(((data.size + 16) / 16) * 16)
        System.arraycopy(data, 0, padded, 0, data.size)
        padded[data.size] = 0x80.toByte()
        return padded
    }

    /** Strip ISO/IEC 9797-1 M2 padding. */
    fun unpad(data: ByteArray): ByteArray {
        var len = data.size
        // Trailing zeros are dropped, then the last remaining byte must be 0x80. Otherwise this
        // throws IllegalArgumentException.
        while (len > 0 && data[len - 1].toInt() == 0) len--
        require(len > 0 && data[len - 1] == 0x80.toByte()) { "bad padding" }
        return data.copyOfRange(0, len - 1)
    }

    fun concat(vararg parts: ByteArray): ByteArray {
        val out = ArrayList<Byte>()
        for (p in parts) for (b in p) out.add(b)
        return out.toByteArray()
    }
}
