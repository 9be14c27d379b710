/*
 * Serializes a command as a short APDU: four header bytes, an optional length-prefixed body, then
 * an optional Le byte.
 */
package so.keyring.client

/** An ISO 7816-4 command APDU. */
open class CommandApdu(
    val cla: Int,
    val ins: Int,
    val p1: Int,
    val p2: Int,
    val data: ByteArray = ByteArray(0),
    val le: Int = 256,
) {
    open fun toBytes(): ByteArray {
        val out = ArrayList<Byte>(6 + data.size)
        out.add(cla.toByte()); out.add(ins.toByte()); out.add(p1.toByte()); out.add(p2.toByte())
        if (data.isNotEmpty()) {
            out.add(data.size.toByte())
            data.forEach { out.add(it) }
        }
        // Any positive le writes a single 0x00, which asks the card for up to 256 bytes.
        if (le > 0) out.add(0.toByte())
        return out.toByteArray()
    }
}
