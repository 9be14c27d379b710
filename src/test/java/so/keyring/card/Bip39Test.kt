/*
 * Checks Bip39.mnemonicToSeed against one fixed vector: this twelve-word mnemonic with the
 * passphrase TREZOR must give exactly the seed bytes written in hex below.
 */
package so.keyring.card

import org.junit.Assert.assertArrayEquals
import org.junit.Test
import so.keyring.client.hex

class Bip39Test {
    /** The first vector of the BIP-39 reference test vectors. */
    @Test
    fun mnemonicToSeedMatchesPublishedVector() {
        val mnemonic = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"
        val seed = hex(
            "c55257c360c07c72029aebc1b53c05ed0362ada38ead3e3e9efa3708e53495531f09a6987599d18264c1e1c92f2cf141630c7a3c4ab7c81b2f001698e7463b04"
        )
        assertArrayEquals(seed, Bip39.mnemonicToSeed(mnemonic, "TREZOR"))
    }
}
