package so.keyring.client

import java.math.BigInteger
import org.bouncycastle.asn1.sec.SECNamedCurves
import org.bouncycastle.asn1.x9.X9ECParameters
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner
import org.bouncycastle.math.ec.ECPoint

/**
 * The card certificate: a TLV structure signed by the CA with ECDSA over
 * secp256r1. It binds a serial and an issuer id to a card public key.
 *
 * This parser verifies the signature against the CA public key supplied by the
 * caller and then extracts the card public key.
 */
class CardCertificate private constructor(
    val serial: ByteArray,
    val issuerId: Int,
    val cardPublicKey: ECPoint,
) {
    companion object {
        private val CURVE: X9ECParameters = SECNamedCurves.getByName("secp256r1")
        val DOMAIN = ECDomainParameters(CURVE.curve, CURVE.g, CURVE.n, CURVE.h)

        /** Verify [cert] against [caKey]; return the parsed card certificate or throw. */
        fun verifyAndParse(cert: ByteArray, caKey: ECPoint): CardCertificate {
            // Smallest accepted input is the two tag bytes 7F 21, one length byte and at least one
            // more byte.
            if (cert.size < 4 || cert[0].toInt() != 0x7F || cert[1].toInt() != 0x21) {
                throw SecurityException("not a card certificate")
            }
            // Outer TLV: 7F 21 <len>, or 7F 21 81 <len>.
            var pos = 2
            val outerLen: Int
            // A leading 0x81 means the next byte holds the length (0x80 to 0xFF). Otherwise this
            // byte is the length itself.
            if (cert[pos] == 0x81.toByte()) { outerLen = cert[pos + 1].toInt() and 0xFF; pos += 2 }
            else { outerLen = cert[pos].toInt() and 0xFF; pos += 1 }
            // The outer length must cover exactly the rest of the array, so trailing bytes are
            // rejected.
            if (pos + outerLen != cert.size) throw SecurityException("certificate length mismatch")

            // Inner fields use one-byte tags and one-byte lengths. A repeated tag overwrites the
            // earlier value, and unknown tags are kept but never read.
            val fields = HashMap<Int, ByteArray>()
            var p = pos
            while (p < cert.size) {
                val tag = cert[p++].toInt() and 0xFF
                val len = cert[p++].toInt() and 0xFF
                if (p + len > cert.size) throw SecurityException("truncated TLV")
                fields[tag] = cert.copyOfRange(p, p + len)
                p += len
            }
            val serial = fields[0x93]
            val issuer = fields[0x42]
            val cardPub = fields[0x86]
            val signature = fields[0x9E]
            // Serial is 8 bytes and the issuer is 1 byte. The card key is an uncompressed point
            // (04 ‖ X ‖ Y = 65 bytes), and the signature is r ‖ s with 32 bytes each.
            if (serial == null || serial.size != 8 || issuer == null || issuer.size != 1 ||
                cardPub == null || cardPub.size != 65 || signature == null || signature.size != 64
            ) {
                throw SecurityException("malformed certificate")
            }

            // The signed data is serial ‖ issuer ‖ card public key (values only).
            val tbs = Crypto.concat(
                serial, issuer, cardPub
            )
            // ECDSASigner takes a precomputed digest, so SHA-256 is applied here first.
            val digest = Crypto.sha256(tbs)
            val verifier = ECDSASigner()
            verifier.init(false, ECPublicKeyParameters(caKey, DOMAIN))
            // BigInteger(1, …) reads r and s as unsigned big-endian, so a high first byte does not
            // make them negative.
            val ok = verifier.verifySignature(
                digest,
                BigInteger(1, signature.copyOfRange(0, 32)),
                BigInteger(1, signature.copyOfRange(32, 64))
            )
            if (!ok) throw SecurityException("certificate signature invalid")

            val issuerId = issuer[0].toInt() and 0xFF
            // decodePoint runs only after the signature check has passed.
            return CardCertificate(serial, issuerId, DOMAIN.curve.decodePoint(cardPub))
        }
    }
}
