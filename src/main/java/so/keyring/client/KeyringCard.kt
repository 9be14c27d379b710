package so.keyring.client

import org.bouncycastle.math.ec.ECPoint

/** Client for the Keyring card applet. */
class KeyringCard(
    private val transport: CardTransport,
    private val caPublicKey: ECPoint,
) {
    /**
     * Null until openSecureChannel completes. factoryReset sets it back to null.
     */
    private var channel: SecureChannel? = null

    /** SELECT the applet. */
    fun selectApplet(): CardInfo {
        // P1 0x04 selects by AID. The response is parsed as TLV by parseCardInfo.
        val resp = transport.transmit(CommandApdu(0x00, 0xA4, 0x04, 0x00, AID))
        require(resp.sw == 0x9000) { "SELECT failed: ${Integer.toHexString(resp.sw)}" }
        return parseCardInfo(resp.data)
    }

    /**
     * Read the card certificate without opening a secure channel.
     */
    fun readCertificateRaw(): ResponseApdu =
        transport.transmit(CommandApdu(0x00, 0xCA, 0x7F, 0x21))

    /** GET DATA 7F49 — the card's public key. */
    fun cardPublicKey(): ByteArray {
        val resp = transport.transmit(CommandApdu(0x00, 0xCA, 0x7F, 0x49))
        require(resp.sw == 0x9000) { "GET DATA 7F49 failed: ${Integer.toHexString(resp.sw)}" }
        return resp.data
    }

    /** Read + verify the certificate, then open the secure channel. */
    fun openSecureChannel() {
        // Sent in plain over the transport, because no channel exists yet.
        val certResp = readCertificateRaw()
        require(certResp.sw == 0x9000) { "no certificate: ${Integer.toHexString(certResp.sw)}" }
        // The certificate must verify against caPublicKey before its card key is trusted for the
        // handshake.
        val cert = CardCertificate.verifyAndParse(certResp.data, caPublicKey)
        val ch = SecureChannel(transport, cert.cardPublicKey)
        ch.open()
        // Assigned only after open() returns, so a failed handshake keeps the previous channel
        // value.
        channel = ch
    }

    // --- commands over the secure channel -------------------------------------------------

    /** VERIFY PIN. Throws [CardException] on a non-9000 status word. */
    fun verifyPin(pin: String) {
        val r = sc().send(0x0C, 0x20, 0x00, 0x01, pin.toByteArray(Charsets.US_ASCII))
        requireOk(r)
    }

    /** SET PIN. */
    fun setPin(pin: String) {
        val r = sc().send(0x0C, 0x24, 0x01, 0x01, pin.toByteArray(Charsets.US_ASCII))
        requireOk(r)
    }

    /** CHANGE PIN. Body is `old ‖ new`. */
    fun changePin(current: String, next: String) {
        // Old and new PIN are joined with no separator or length byte.
        val r = sc().send(
            0x0C, 0x24, 0x00, 0x01,
            (current + next).toByteArray(Charsets.US_ASCII)
        )
        requireOk(r)
    }

    /** GENERATE: returns the mnemonic word indices as 16-bit big-endian values. */
    fun generateMnemonic(wordCount: Int): IntArray {
        // P1 carries the requested word count.
        val r = sc().send(0x84, 0xD2, wordCount, 0x00)
        requireOk(r)
        // Each index is two big-endian bytes, and an odd trailing byte is ignored. For example, 01
        // 2C gives 300.
        return IntArray(r.data.size / 2) { i ->
            ((r.data[i * 2].toInt() and 0xFF) shl 8) or (r.data[i * 2 + 1].toInt() and 0xFF)
        }
    }

    /** LOAD SEED. Returns the card's response data. */
    fun loadSeed(seed: ByteArray): ByteArray {
        val r = sc().send(0x84, 0xD0, 0x00, 0x00, seed)
        requireOk(r)
        return r.data
    }

    /** SIGN a 32-byte digest at a path. Returns (r, s). */
    fun sign(path: IntArray, digest: ByteArray): Pair<ByteArray, ByteArray> {
        require(digest.size == 32) { "digest must be 32 bytes" }
        val body = Crypto.concat(tlv(0x86, encodePath(path)), tlv(0x87, digest))
        val r = sc().send(0x84, 0xC0, 0x02, 0x00, body)
        requireOk(r)
        val tlvs = parseTlv(r.data)
        // getValue throws NoSuchElementException if the card omits tag 0x80 or 0x81.
        return tlvs.getValue(0x80) to tlvs.getValue(0x81)
    }

    /** EXPORT the public key for a path. */
    fun exportPublicKey(path: IntArray): ByteArray {
        val body = tlv(0x86, encodePath(path))
        val r = sc().send(0x84, 0xC2, 0x01, 0x00, body)
        requireOk(r)
        return parseTlv(r.data).getValue(0x80)
    }

    /** Card name. */
    fun getName(): String {
        val r = sc().send(0x84, 0xD6, 0x00, 0x00)
        requireOk(r)
        return String(r.data, Charsets.UTF_8)
    }

    /** Set card name (at most 32 UTF-8 bytes). */
    fun setName(name: String) {
        val bytes = name.toByteArray(Charsets.UTF_8)
        require(bytes.size <= 32) { "name exceeds 32 UTF-8 bytes" }
        requireOk(sc().send(0x84, 0xD5, 0x00, 0x00, bytes))
    }

    /** FACTORY RESET — sent with the card_uid; drops the secure channel. */
    fun factoryReset(cardUid: ByteArray) {
        // Sent outside the secure channel, with the card_uid as the body.
        val resp = transport.transmit(CommandApdu(0x80, 0xFD, 0x00, 0x00, cardUid))
        require(resp.sw == 0x9000) { "FACTORY RESET failed: ${Integer.toHexString(resp.sw)}" }
        channel = null
    }

    // --- helpers --------------------------------------------------------------------------

    private fun sc(): SecureChannel = channel ?: error("secure channel not open")

    private fun requireOk(r: SecureResponse) {
        if (r.sw != 0x9000) throw CardException(r.sw)
    }

    private fun parseCardInfo(data: ByteArray): CardInfo {
        // The first two bytes of the SELECT response are skipped before TLV parsing.
        val t = parseTlv(data, 2)
        val ver = t.getValue(0x80)
        // Status bit 0x01 is pinSet and bit 0x02 is seedLoaded. Tag 0x84 is optional and becomes
        // null when absent.
        val status = t.getValue(0x82)[0].toInt()
        return CardInfo(
            ver[0].toInt(), ver[1].toInt(), t.getValue(0x81)[0].toInt(), status and 0x01 != 0,
            status and 0x02 != 0, t.getValue(0x83), t[0x84]
        )
    }

    private fun encodePath(path: IntArray): ByteArray {
        val out = ByteArray(4 * path.size)
        for (i in path.indices) {
            val v = path[i]
            // Each path element is 4 bytes big-endian. For example, 0x8000002C becomes 80 00 00
            // 2C.
            out[4 * i] = (v ushr 24).toByte(); out[4 * i + 1] = (v ushr 16).toByte()
            out[4 * i + 2] = (v ushr 8).toByte(); out[4 * i + 3] = v.toByte()
        }
        return out
    }

    /**
     * Uses a one-byte tag and a one-byte length.
     */
    private fun tlv(tag: Int, value: ByteArray): ByteArray =
        Crypto.concat(byteArrayOf(tag.toByte(), value.size.toByte()), value)

    /** Parse a compact TLV list with one-byte tags and one-byte lengths. */
    private fun parseTlv(data: ByteArray, from: Int = 0): Map<Int, ByteArray> {
        // A repeated tag overwrites the earlier value.
        val out = HashMap<Int, ByteArray>()
        var i = from
        while (i < data.size) {
            val tag = data[i++].toInt() and 0xFF
            val len = data[i++].toInt() and 0xFF
            out[tag] = data.copyOfRange(i, i + len)
            i += len
        }
        return out
    }

    companion object {
        /** The Keyring applet AID. */
        val AID: ByteArray = hex("F04B455952494E470101")
        private const val CURVE_SECP256K1 = 0
    }
}

/**
 * Two hex characters make one byte. An odd trailing character is ignored.
 */
fun hex(s: String): ByteArray =
    ByteArray(s.length / 2) { ((Character.digit(s[it * 2], 16) shl 4) + Character.digit(s[it * 2 + 1], 16)).toByte() }
