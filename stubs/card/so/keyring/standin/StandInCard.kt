// Stand-in for the Keyring card applet, a device that this machine lacks; not the card itself.
package so.keyring.standin

import java.math.BigInteger
import java.security.SecureRandom
import org.bouncycastle.asn1.sec.SECNamedCurves
import org.bouncycastle.crypto.AsymmetricCipherKeyPair
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.ECKeyPairGenerator
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECKeyGenerationParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner
import org.bouncycastle.crypto.signers.HMacDSAKCalculator
import org.bouncycastle.math.ec.ECPoint
import org.bouncycastle.util.BigIntegers
import so.keyring.client.CardCertificate
import so.keyring.client.Crypto
import so.keyring.client.KeyringCard
import so.keyring.client.SecureChannel

/**
 * A card that answers what the client sends: raw command APDU in, raw response with its status
 * word out. It makes its own CA and signs its certificate with it; no other CA signs it.
 */
class StandInCard(private val random: SecureRandom = SecureRandom()) {
    private val caKey = generateKeyPair()
    private val cardKey = generateKeyPair()
    private val cardPublicKey = (cardKey.public as ECPublicKeyParameters).q.getEncoded(false)

    /** The public point of the CA that signed this card's certificate. */
    val caPublicKey: ECPoint = (caKey.public as ECPublicKeyParameters).q
    val cardUid: ByteArray = ByteArray(16).also { random.nextBytes(it) }

    /** 7F 21, then serial, issuer, card key and the CA's signature r ‖ s. */
    val certificate: ByteArray = run {
        val serial = ByteArray(8).also { random.nextBytes(it) }
        val issuer = byteArrayOf(0x01)
        val signature = sign(caKey.private as ECPrivateKeyParameters, Crypto.sha256(Crypto.concat(serial, issuer, cardPublicKey)))
        val body = Crypto.concat(tlv(0x93, serial), tlv(0x42, issuer), tlv(0x86, cardPublicKey), tlv(0x9E, signature))
        Crypto.concat(byteArrayOf(0x7F, 0x21, 0x81.toByte(), body.size.toByte()), body)
    }

    private var pin: String? = null
    private var pinTries = PIN_TRIES
    private var seed: ByteArray? = null
    private var name = ByteArray(0)
    private var session: Session? = null

    private class Session(keys: ByteArray, var mcv: ByteArray) {
        val enc: ByteArray = keys.copyOfRange(0, 32)
        val mac: ByteArray = keys.copyOfRange(32, 64)
        val rmac: ByteArray = keys.copyOfRange(64, 96)
        val counter = ByteArray(16).also { it[15] = 0x01 }
        var verified = false
    }

    fun transmit(apdu: ByteArray): ByteArray {
        val cla = apdu[0].toInt() and 0xFF
        val ins = apdu[1].toInt() and 0xFF
        val p1 = apdu[2].toInt() and 0xFF
        val p2 = apdu[3].toInt() and 0xFF
        val data = if (apdu.size > 5) apdu.copyOfRange(5, 5 + (apdu[4].toInt() and 0xFF)) else ByteArray(0)
        // CLA bit 0x04 marks a command wrapped by the secure channel.
        if (cla and 0x04 != 0) return secure(apdu.copyOfRange(0, 5), data)
        return when {
            cla == 0x00 && ins == 0xA4 -> select(data)
            cla == 0x00 && ins == 0xCA -> when ((p1 shl 8) or p2) {
                0x7F21 -> Crypto.concat(certificate, sw(0x9000))
                0x7F49 -> Crypto.concat(cardPublicKey, sw(0x9000))
                else -> sw(0x6A88)
            }
            cla == 0x80 && ins == 0x88 -> authenticate(data)
            cla == 0x80 && ins == 0xFD -> factoryReset(data)
            else -> sw(0x6D00)
        }
    }

    private fun select(aid: ByteArray): ByteArray {
        if (!aid.contentEquals(KeyringCard.AID)) return sw(0x6A82)
        session = null
        val seed = seed
        val status = (if (pin != null) 0x01 else 0) or (if (seed != null) 0x02 else 0)
        val info = Crypto.concat(
            tlv(0x80, byteArrayOf(VERSION_MAJOR, VERSION_MINOR)), tlv(0x81, byteArrayOf(CAPABILITIES)),
            tlv(0x82, byteArrayOf(status.toByte())), tlv(0x83, cardUid),
            if (seed != null) tlv(0x84, Crypto.sha256(seed)) else ByteArray(0),
        )
        return Crypto.concat(byteArrayOf(0x6F, info.size.toByte()), info, sw(0x9000))
    }

    /** The card's side of the handshake: ECDH with the host's ephemeral key, then the receipt. */
    private fun authenticate(data: ByteArray): ByteArray {
        if (data.size != 65 + 16) return sw(0x6A80)
        val hostPublicKey = data.copyOfRange(0, 65)
        val hostChallenge = data.copyOfRange(65, 81)
        val agreement = ECDHBasicAgreement().apply { init(cardKey.private) }
        val point = CardCertificate.DOMAIN.curve.decodePoint(hostPublicKey)
        val secret = BigIntegers.asUnsignedByteArray(32, agreement.calculateAgreement(ECPublicKeyParameters(point, CardCertificate.DOMAIN)))
        val cardChallenge = ByteArray(16).also { random.nextBytes(it) }
        val keys = Crypto.kdfX963(secret, Crypto.concat(SecureChannel.KDF_LABEL, hostChallenge, cardChallenge), 112)
        val receipt = Crypto.cmac(keys.copyOfRange(96, 112), Crypto.concat(hostPublicKey, cardChallenge))
        session = Session(keys, receipt)
        return Crypto.concat(cardChallenge, receipt, sw(0x9000))
    }

    /** Checks the command MAC, runs the decrypted inner command and wraps its answer. */
    private fun secure(header: ByteArray, body: ByteArray): ByteArray {
        val s = session ?: return sw(0x6985)
        val encrypted = body.copyOfRange(0, maxOf(0, body.size - 8))
        val mac = Crypto.cmac(s.mac, Crypto.concat(s.mcv, header, encrypted))
        if (body.size < 8 || !mac.copyOfRange(0, 8).contentEquals(body.copyOfRange(body.size - 8, body.size))) {
            session = null
            return sw(0x6988)
        }
        s.mcv = mac
        val plain = if (encrypted.isEmpty()) encrypted else
            Crypto.unpad(Crypto.aesCbc(false, s.enc, Crypto.aesEcbBlock(s.enc, s.counter), encrypted))
        val (status, out) = inner(s, header[1].toInt() and 0xFF, header[2].toInt() and 0xFF, plain)
        val iv = s.counter.copyOf().also { it[0] = 0x80.toByte() }
        val response = Crypto.aesCbc(true, s.enc, Crypto.aesEcbBlock(s.enc, iv), Crypto.pad(Crypto.concat(sw(status), out)))
        val rmac = Crypto.cmac(s.rmac, Crypto.concat(s.mcv, response)).copyOfRange(0, 8)
        for (i in 15 downTo 0) if (++s.counter[i] != 0.toByte()) break
        return Crypto.concat(response, rmac, sw(0x9000))
    }

    private fun inner(s: Session, ins: Int, p1: Int, data: ByteArray): Pair<Int, ByteArray> {
        if (!s.verified && ins != 0x20 && !(ins == 0x24 && p1 == 0x01)) return 0x6982 to NONE
        return when (ins) {
            0x20 -> verifyPin(s, String(data, Charsets.US_ASCII)) to NONE
            0x24 -> if (p1 == 0x01) setPin(data) to NONE else changePin(data) to NONE
            0xD2 -> generate(p1)
            0xD0 -> data.copyOf().let { seed = it; 0x9000 to Crypto.sha256(it) }
            0xC0, 0xC2 -> derive(ins, parseTlv(data))
            0xD6 -> 0x9000 to name
            0xD5 -> { name = data.copyOf(); 0x9000 to NONE }
            else -> 0x6D00 to NONE
        }
    }

    private fun verifyPin(s: Session, candidate: String): Int {
        val pin = pin ?: return 0x6985
        if (pinTries == 0) return 0x6983
        if (candidate != pin) return 0x63C0 or --pinTries
        pinTries = PIN_TRIES
        s.verified = true
        return 0x9000
    }

    private fun setPin(data: ByteArray): Int {
        if (pin != null) return 0x6985
        pin = String(data, Charsets.US_ASCII)
        pinTries = PIN_TRIES
        return 0x9000
    }

    /** The body is old ‖ new; the old part must be the PIN held. */
    private fun changePin(data: ByteArray): Int {
        val current = pin!!.toByteArray(Charsets.US_ASCII)
        if (data.size <= current.size || !data.copyOfRange(0, current.size).contentEquals(current)) return 0x6A80
        pin = String(data, current.size, data.size - current.size, Charsets.US_ASCII)
        return 0x9000
    }

    /** BIP-39 word indices: fresh entropy with its SHA-256 checksum bits, 11 bits a word. */
    private fun generate(words: Int): Pair<Int, ByteArray> {
        if (words % 3 != 0 || words !in 12..24) return 0x6A86 to NONE
        val entropy = ByteArray(words * 4 / 3).also { random.nextBytes(it) }
        val bits = BigInteger(1, Crypto.concat(entropy, Crypto.sha256(entropy))).shiftRight(256 - words / 3)
        val out = ByteArray(words * 2)
        for (i in 0 until words) {
            val index = bits.shiftRight(11 * (words - 1 - i)).toInt() and 0x7FF
            out[2 * i] = (index shr 8).toByte(); out[2 * i + 1] = index.toByte()
        }
        return 0x9000 to out
    }

    /** SIGN (C0) or EXPORT (C2) with the key that the seed and the path give. */
    private fun derive(ins: Int, tlvs: Map<Int, ByteArray>): Pair<Int, ByteArray> {
        val seed = seed ?: return 0x6985 to NONE
        val path = tlvs[0x86] ?: return 0x6A80 to NONE
        val d = BigInteger(1, Crypto.sha256(Crypto.concat(seed, path))).mod(K1.n.subtract(BigInteger.ONE)).add(BigInteger.ONE)
        val publicKey = tlv(0x80, K1.g.multiply(d).normalize().getEncoded(false))
        if (ins == 0xC2) return 0x9000 to publicKey
        val digest = tlvs[0x87]
        if (digest == null || digest.size != 32) return 0x6A80 to NONE
        return 0x9000 to Crypto.concat(publicKey, tlv(0x81, sign(ECPrivateKeyParameters(d, K1), digest)))
    }

    private fun factoryReset(uid: ByteArray): ByteArray {
        if (!uid.contentEquals(cardUid)) return sw(0x6A80)
        pin = null
        pinTries = PIN_TRIES
        seed = null
        name = ByteArray(0)
        session = null
        return sw(0x9000)
    }

    private fun generateKeyPair(): AsymmetricCipherKeyPair =
        ECKeyPairGenerator().apply { init(ECKeyGenerationParameters(CardCertificate.DOMAIN, random)) }.generateKeyPair()

    private companion object {
        const val VERSION_MAJOR: Byte = 1
        const val VERSION_MINOR: Byte = 0
        /** Bit 0x01: secp256k1 signing; bit 0x02 (Ed25519) is not offered. */
        const val CAPABILITIES: Byte = 0x01
        const val PIN_TRIES = 3
        val NONE = ByteArray(0)
        val K1: ECDomainParameters = SECNamedCurves.getByName("secp256k1").let { ECDomainParameters(it.curve, it.g, it.n, it.h) }

        fun sw(status: Int) = byteArrayOf((status shr 8).toByte(), status.toByte())

        fun tlv(tag: Int, value: ByteArray) = Crypto.concat(byteArrayOf(tag.toByte(), value.size.toByte()), value)

        fun parseTlv(data: ByteArray): Map<Int, ByteArray> {
            val out = HashMap<Int, ByteArray>()
            var i = 0
            while (i + 2 <= data.size) {
                val len = data[i + 1].toInt() and 0xFF
                out[data[i].toInt() and 0xFF] = data.copyOfRange(i + 2, minOf(data.size, i + 2 + len))
                i += 2 + len
            }
            return out
        }

        /** Deterministic ECDSA over SHA-256 digests: r ‖ s, 32 bytes each. */
        fun sign(key: ECPrivateKeyParameters, digest: ByteArray): ByteArray {
            val signer = ECDSASigner(HMacDSAKCalculator(SHA256Digest())).apply { init(true, key) }
            val (r, s) = signer.generateSignature(digest)
            return Crypto.concat(BigIntegers.asUnsignedByteArray(32, r), BigIntegers.asUnsignedByteArray(32, s))
        }
    }
}
