package so.keyring.client

/** Result of `SELECT`: version, capabilities, pin_set, seed_loaded, card_uid, key_uid. */
class CardInfo(
    val versionMajor: Int,
    val versionMinor: Int,
    val capabilities: Int,
    val pinSet: Boolean,
    val seedLoaded: Boolean,
    val cardUid: ByteArray,
    /** Null when the card did not report a key uid. */
    val keyUid: ByteArray?,
) {
    /**
     * Bit 0x02 of the capabilities byte. For example, capabilities 0x03 gives true.
     */
    val supportsEd25519: Boolean get() = capabilities and 0x02 != 0
}
