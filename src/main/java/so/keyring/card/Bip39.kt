package so.keyring.card

import java.text.Normalizer
import java.util.Arrays

import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator
import org.bouncycastle.crypto.params.KeyParameter

/**
 * Minimal BIP-39 mnemonic -> seed conversion (the PBKDF2 step only).
 *
 * The wordlist/checksum is not validated here; the mnemonic is only normalized and stretched into
 * the 64-byte seed.
 */
object Bip39 {
    /** BIP-39: PBKDF2-HMAC-SHA512(mnemonic NFKD, "mnemonic" + passphrase NFKD, 2048 iters), 64 bytes. */
    fun mnemonicToSeed(mnemonic: String, passphrase: String): ByteArray {
        val m = Normalizer.normalize(mnemonic, Normalizer.Form.NFKD)
        val s = Normalizer.normalize("mnemonic" + passphrase, Normalizer.Form.NFKD)
        val gen = PKCS5S2ParametersGenerator(SHA512Digest())
        gen.init(m.toByteArray(Charsets.UTF_8), s.toByteArray(Charsets.UTF_8), 2048)
        val key = (gen.generateDerivedParameters(512) as KeyParameter).key
        return Arrays.copyOf(key, 64)
    }
}
