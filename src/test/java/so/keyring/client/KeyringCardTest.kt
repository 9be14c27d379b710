/*
 * Tests the KeyringCard client and CardCertificate directly against a StandInCard, without NFC.
 * The transport hands command bytes to transmit and wraps the reply, and the client trusts the
 * card's own CA. It checks the reported card key against the verified certificate, checks which
 * certificates are refused, and checks that a failed MAC or receipt ends the secure channel.
 */
package so.keyring.client

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import so.keyring.standin.StandInCard

class KeyringCardTest {
    private val card = StandInCard()
    private val otherCa = StandInCard().caPublicKey

    private fun client(transport: CardTransport = CardTransport { ResponseApdu(card.transmit(it.toBytes())) }) =
        KeyringCard(transport, card.caPublicKey)

    @Test
    fun cardPublicKeyIsTheKeyTheCertificateCarries() {
        val cert = CardCertificate.verifyAndParse(card.certificate, card.caPublicKey)
        assertArrayEquals(cert.cardPublicKey.getEncoded(false), client().cardPublicKey())
    }

    @Test
    fun certificateIsCheckedAgainstTheCa() {
        val cert = card.certificate
        fun refused(bytes: ByteArray, ca: org.bouncycastle.math.ec.ECPoint = card.caPublicKey) =
            assertThrows(SecurityException::class.java) { CardCertificate.verifyAndParse(bytes, ca) }
        refused(cert, otherCa)
        // Byte 8 lies inside the signed serial: four header bytes, then the serial's tag and
        // length at 4 and 5, then the serial from byte 6.
        refused(cert.copyOf().also { it[8] = (it[8] + 1).toByte() })
        refused(cert + 0)
        refused(cert.copyOf(3))
    }

    @Test
    fun secureChannelErrorPaths() {
        // On a client with no channel open, getName throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { client().getName() }

        // A response MAC altered on the way: refused, and the channel is closed.
        var tamper = false
        val altered = client { command ->
            val raw = card.transmit(command.toBytes())
            // raw.size - 3 is the last byte of the 8-byte response MAC, just before the two status
            // bytes.
            if (tamper) raw[raw.size - 3] = (raw[raw.size - 3] + 1).toByte()
            ResponseApdu(raw)
        }
        altered.selectApplet()
        altered.openSecureChannel()
        tamper = true
        assertThrows(SecurityException::class.java) { altered.setPin("1234") }
        tamper = false
        // The channel was closed by the failure, so even an untouched reply is refused.
        assertThrows(IllegalStateException::class.java) { altered.setPin("1234") }

        // A handshake receipt that the card key did not make.
        val forged = client { command ->
            val raw = card.transmit(command.toBytes())
            // raw[0] is the first byte of the card challenge, which feeds both the key derivation
            // and the receipt, so the client's receipt check fails.
            if (command.ins == 0x88) raw[0] = (raw[0] + 1).toByte()
            ResponseApdu(raw)
        }
        assertThrows(SecurityException::class.java) { forged.openSecureChannel() }
    }
}
