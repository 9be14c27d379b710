package so.keyring.client

import java.security.SecureRandom
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement
import org.bouncycastle.crypto.generators.ECKeyPairGenerator
import org.bouncycastle.crypto.params.ECKeyGenerationParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.math.ec.ECPoint
import org.bouncycastle.util.BigIntegers

/**
 * Client side of the card's secure channel.
 *
 * The handshake sends a fresh ephemeral ECDH public key plus a host challenge;
 * the card answers with its own challenge and a CMAC receipt that can only be
 * produced with the static private key matching [cardPublicKey]. Session keys
 * (encryption, command MAC, response MAC) are derived with X9.63 from the ECDH
 * secret and held in memory only.
 */
class SecureChannel(
    private val transport: CardTransport,
    private val cardPublicKey: ECPoint,
    private val random: SecureRandom = SecureRandom(),
) {
    private lateinit var mcv: ByteArray
    private lateinit var counter: ByteArray
    private lateinit var sEnc: ByteArray
    private lateinit var sMac: ByteArray
    private lateinit var sRmac: ByteArray
    var isOpen = false
        private set

    /** Runs the INTERNAL AUTHENTICATE handshake and derives the session keys. */
    fun open() {
        // Generate a fresh ephemeral ECDH key pair for this session.
        val keyPairGenerator = ECKeyPairGenerator().apply {
            init(ECKeyGenerationParameters(CardCertificate.DOMAIN, random))
        }
        val ephemeral = keyPairGenerator.generateKeyPair()
        val hostEphemeralPub = (ephemeral.public as ECPublicKeyParameters).q.getEncoded(false)
        val hostChallenge = ByteArray(16).also { random.nextBytes(it) }
        val data = Crypto.concat(hostEphemeralPub, hostChallenge)
        val resp = transport.transmit(CommandApdu(0x80, INS_INTERNAL_AUTHENTICATE, 0, 0, data))
        // Exactly 32 bytes are accepted: a 16-byte card challenge followed by a 16-byte receipt.
        if (resp.sw != 0x9000 || resp.data.size != 32) {
            throw SecurityException("handshake failed: ${Integer.toHexString(resp.sw)}")
        }
        val cardChallenge = resp.data.copyOfRange(0, 16)
        val receipt = resp.data.copyOfRange(16, 32)

        // ECDH shared secret: x-coordinate of the ephemeral private key times
        // the card's static public key.
        val agreement = ECDHBasicAgreement().apply { init(ephemeral.private as ECPrivateKeyParameters) }
        val sharedPoint = agreement.calculateAgreement(ECPublicKeyParameters(cardPublicKey, CardCertificate.DOMAIN))
        // Fixed 32-byte big-endian form, left-padded with zeros, so a short x-coordinate still
        // yields a full-width secret.
        val sharedSecret = BigIntegers.asUnsignedByteArray(32, sharedPoint)

        val hostCryptogram = Crypto.concat(hostEphemeralPub, cardChallenge)
        val kdfInput = Crypto.concat(KDF_LABEL, hostChallenge, cardChallenge)
        // 112 bytes is three 32-byte session keys plus a 16-byte key used only to check the
        // receipt.
        val keys = Crypto.kdfX963(sharedSecret, kdfInput, 112)
        sEnc = keys.copyOfRange(0, 32)
        sMac = keys.copyOfRange(32, 64)
        sRmac = keys.copyOfRange(64, 96)
        val receiptKey = keys.copyOfRange(96, 112)

        // Only a card holding the static private key reaches the same ECDH secret, so a matching
        // receipt proves that key.
        val expected = Crypto.cmac(receiptKey, hostCryptogram)
        if (!expected.contentEquals(receipt)) throw SecurityException("handshake receipt mismatch — card key not proven")

        // Seeding the MAC chain with the receipt ties the first command MAC to this handshake.
        mcv = expected
        counter = ByteArray(16).also { it[15] = 0x01 }
        isOpen = true
    }

    /** Sends one inner APDU through the channel and returns the unwrapped response. */
    fun send(cla: Int, ins: Int, p1: Int, p2: Int, data: ByteArray = ByteArray(0)): SecureResponse {
        check(isOpen) { "channel not open" }
        val encData = if (data.isEmpty()) {
            ByteArray(0)
        } else {
            // The IV is the counter encrypted under sEnc; responses set the first counter byte to
            // 0x80, so command and response IVs differ.
            val cv = Crypto.aesEcbBlock(sEnc, counter)
            Crypto.aesCbc(true, sEnc, cv, Crypto.pad(data))
        }
        // Lc is one byte counting the encrypted data plus the 8-byte MAC, so encData.size + 8 must
        // stay below 256.
        val hdr = byteArrayOf(cla.toByte(), ins.toByte(), p1.toByte(), p2.toByte(), (encData.size + 8).toByte())
        val macInput = Crypto.concat(mcv, hdr, encData)
        val full = Crypto.cmac(sMac, macInput)
        // The chain value is updated before sending, so the response MAC is checked against this
        // command's full CMAC.
        mcv = full
        val wrapped = Crypto.concat(hdr, encData, full.copyOfRange(0, 8), byteArrayOf(0x00))
        val resp = transport.transmit(RawApdu(wrapped))
        return unwrap(resp)
    }

    private fun unwrap(resp: ResponseApdu): SecureResponse {
        if (resp.sw != 0x9000) {
            isOpen = false
            return SecureResponse(resp.sw, ByteArray(0))
        }
        // 24 is the minimum: one 16-byte cipher block plus the 8-byte MAC.
        if (resp.data.size < 24) throw SecurityException("wrapped response too short")
        val encData = resp.data.copyOfRange(0, resp.data.size - 8)
        val rmac = resp.data.copyOfRange(resp.data.size - 8, resp.data.size)
        val full = Crypto.cmac(sRmac, Crypto.concat(mcv, encData))
        if (!full.copyOfRange(0, 8).contentEquals(rmac)) {
            isOpen = false
            throw SecurityException("response MAC invalid")
        }
        val iv = counter.copyOf().also { it[0] = 0x80.toByte() }
        val plain = Crypto.unpad(Crypto.aesCbc(false, sEnc, Crypto.aesEcbBlock(sEnc, iv), encData))
        // The counter advances only after a verified response, once per command/response pair.
        incrementCounter()
        val sw1 = plain[0].toInt() and 0xFF
        val sw2 = plain[1].toInt() and 0xFF
        return SecureResponse((sw1 shl 8) or sw2, plain.copyOfRange(2, plain.size))
    }

    private fun incrementCounter() {
        // Big-endian increment with carry, e.g. ...00 FF becomes ...01 00.
        for (i in 15 downTo 0) {
            counter[i] = (counter[i] + 1).toByte()
            if (counter[i].toInt() != 0) return
        }
    }

    /** Passes a fully-wrapped APDU through verbatim (single 0x00 Le). */
    private class RawApdu(private val full: ByteArray) : CommandApdu(
        full[0].toInt() and 0xFF, full[1].toInt() and 0xFF,
        full[2].toInt() and 0xFF, full[3].toInt() and 0xFF,
        full.copyOfRange(5, full.size - 1), 0,
    ) {
        override fun toBytes(): ByteArray = full
    }

    companion object {
        private const val INS_INTERNAL_AUTHENTICATE = 0x88
        val KDF_LABEL = "KeyringSC-v1".toByteArray(Charsets.US_ASCII)
    }
}
