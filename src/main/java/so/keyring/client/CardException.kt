package so.keyring.client

/** A card error surfaced as a non-`9000` status word. */
class CardException(val sw: Int) : Exception("card returned ${Integer.toHexString(sw)}")
