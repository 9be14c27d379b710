/*
 * Splits a raw card response into its data and the trailing two-byte big-endian status word.
 */
package so.keyring.client

class ResponseApdu(raw: ByteArray) {
    val data: ByteArray
    val sw: Int
    init {
        data = raw.copyOfRange(0, raw.size - 2)
        sw = ((raw[raw.size - 2].toInt() and 0xFF) shl 8) or (raw[raw.size - 1].toInt() and 0xFF)
    }
}
